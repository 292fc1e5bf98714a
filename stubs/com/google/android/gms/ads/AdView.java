// Stand-in for the Google Mobile Ads banner view: the ad service can't be had here, so the banner
// loads no ad and stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.w("Ads", "no ad network: the banner stays empty");
	}

	/**
	 * Empty here; the real view pauses the ad's extra processing.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
