// Stand-in for the Google Mobile Ads interstitial: the ad service can't be had here, so no ad ever
// loads. loadAd answers later on the main thread, as the real service does, with a network error
// to the listener set at that time.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	/** The real service's code for a request that failed for want of a network. */
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener;

	/**
	 * The context is ignored here, while the real interstitial keeps it to show the ad.
	 */
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		mainHandler.post(() -> {
			Log.w("Ads", "no ad network: no interstitial for " + adUnitId);
			if (listener != null) {
				listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	public void show() {
		Log.w("Ads", "interstitial not shown: no ad is loaded");
	}
}
