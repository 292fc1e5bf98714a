/*
 * The launcher class is not named in the code but looked up from the launch intent and loaded by
 * reflection, so the test follows whatever the manifest declares. The image comes from drawing the
 * decor view into a bitmap with native graphics.
 */
package com.dorridex.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host: a phone with a camera flash, the
 * launcher activity from the manifest's MAIN/LAUNCHER intent, a few seconds of the main looper,
 * and the window written to target/flashlight.png. Run it with `mvn test -Dtest=FlashlightLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightLauncher {

	@Test
	public void launch() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Returns null when the manifest declares no launcher activity, and the next line then
		// throws a NullPointerException.
		Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View window = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws IllegalArgumentException if the laid-out window has zero
		// width or height.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target is missing.
		File png = new File("target/flashlight.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getName() + " started in " + activity.getApplication().getClass().getName()
				+ "; screen written to " + png.getAbsolutePath());
	}
}
