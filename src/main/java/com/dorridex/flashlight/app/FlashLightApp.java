/*
 * Declares the app's Application class, whose static helper asks the package manager of any given
 * Context whether the device reports the camera-flash system feature.
 */
package com.dorridex.flashlight.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application. It tells the activity whether the device has a camera flash to use as a torch.
 */
public class FlashLightApp extends Application {

	public static boolean isSupportFlashlight(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
}
