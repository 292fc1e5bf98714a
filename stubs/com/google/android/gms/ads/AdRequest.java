// Stand-in for the Google Mobile Ads request, part of the ad service that can't be had here.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/** Test devices matter only to the ad network, which can't be reached here. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
