// Stand-in for the Crashlytics crash-reporting service, which can't be had here: it keeps each
// reported exception on the device, in the log under the tag "Crashlytics", and sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "non-fatal exception", throwable);
	}
}
