/*
 * Robolectric tests that run FlashlightActivity through its controller and check what a user would
 * see: the torch state read from the camera, the screen flash, sounds, vibration, the wheel, the
 * seekbar and the ad views. Every helper reads the shared activity field, so each test first calls
 * start or builds the activity itself. Blink timing is measured by torchChanges, which advances
 * the paused main looper in 10 ms steps and records each flip of the camera's flash mode. The
 * FailingCamera shadow is used only by the test that names it in @Config.
 */
package com.dorridex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.dorridex.flashlight.app.FlashLightApp;
import com.google.android.gms.ads.AdListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
	private ActivityController<FlashlightActivity> controller;
	private FlashlightActivity activity;

	/**
	 * The feature is set before setup(), which takes the activity through create, start and
	 * resume, so the activity sees it from its first callback.
	 */
	private void start(boolean cameraFlash) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, cameraFlash);
		controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		activity = controller.get();
	}

	private boolean torchOn() {
		// Reads the flash mode from the activity's own camera, so it throws a NullPointerException
		// in a test started without a flash, where mCamera is null.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(activity.mCamera.getParameters().getFlashMode());
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private ToggleButton lightSwitch() {
		return (ToggleButton) view(R.id.light_switch);
	}

	private ShadowSoundPool sounds() {
		// mSoundPool is read by reflection, so renaming that field breaks every test that checks
		// sounds.
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "mSoundPool"));
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The times, in ms from now, at which the torch turns on or off, stepping the looper 10 ms at a time. */
	private List<Long> torchChanges(long untilMs) {
		List<Long> changes = new ArrayList<>();
		boolean on = torchOn();
		// Flips are seen only at 10 ms boundaries: one at 995 ms is recorded as 1000, and an on
		// and an off within one step cancel out and are missed.
		for (long t = 10; t <= untilMs; t += 10) {
			idle(10);
			if (torchOn() != on) {
				on = !on;
				changes.add(t);
			}
		}
		return changes;
	}

	/**
	 * Sends one MotionEvent with a pointer for each x, with ids 0, 1 and so on and y fixed at 10;
	 * the action is used as given, with no pointer index folded in.
	 */
	private void touch(View target, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 10;
		}
		long now = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private int screenWidth() {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	@Test
	public void startsWithTheTorchOnInSolidMode() {
		start(true);
		assertTrue(activity.getApplication() instanceof FlashLightApp);
		for (int id : new int[] {R.id.drag_area, R.id.wheel_view, R.id.seekbar, R.id.over_img, R.id.ad_loading, R.id.adView}) {
			assertNotNull(view(id));
		}
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, window.screenBrightness, 0f);
		assertTrue(lightSwitch().isChecked());
		assertTrue(torchOn());
		assertEquals(Arrays.asList(), torchChanges(2000));
		assertEquals(View.GONE, view(R.id.over_img).getVisibility());
		assertTrue(sounds().wasResourcePlayed(R.raw.light_switch_on));
		assertEquals(15, vibrator().getMilliseconds());
	}

	@Test
	public void lightSwitchTurnsTheTorchOffAndOn() {
		start(true);
		idle(1000);
		assertFalse(vibrator().isVibrating());
		lightSwitch().setChecked(false);
		assertFalse(torchOn());
		assertEquals(View.VISIBLE, view(R.id.over_img).getVisibility());
		assertTrue(sounds().wasResourcePlayed(R.raw.light_switch_off));
		assertTrue(vibrator().isVibrating());

		lightSwitch().setChecked(true);
		assertTrue(torchOn());
		assertEquals(View.GONE, view(R.id.over_img).getVisibility());
	}

	@Test
	public void strobeModeBlinksWithItsHalfPeriod() {
		start(true);
		((SeekBar) view(R.id.seekbar)).setProgress(screenWidth() / 11 + 1); // mode 1: 1000 ms
		assertTrue(torchOn());
		// Starting on, the torch flips every 1000 ms, so within 3500 ms the flips fall at 1000,
		// 2000 and 3000.
		assertEquals(Arrays.asList(1000L, 2000L, 3000L), torchChanges(3500));
	}

	@Test
	public void sosModeBlinksTheSosDelaysAndRepeats() {
		start(true);
		((SeekBar) view(R.id.seekbar)).setProgress(screenWidth());
		assertTrue(torchOn());
		// Starting on, the flips trace three 500 ms flashes, three 1000 ms flashes and three 500
		// ms flashes, each followed by a gap of its own length, 12000 ms in all; the pattern then
		// restarts, so after three more short flashes a long one runs from 15000 to 16000.
		assertEquals(Arrays.asList(500L, 1000L, 1500L, 2000L, 2500L, 3000L, 4000L, 5000L, 6000L, 7000L, 8000L, 9000L,
				9500L, 10000L, 10500L, 11000L, 11500L, 12000L, 12500L, 13000L, 13500L, 14000L, 14500L, 15000L, 16000L),
				torchChanges(16500));
	}

	@Test
	public void oneFingerDragTurnsTheWheelAndPicksAMode() {
		start(true);
		WheelView wheel = (WheelView) view(R.id.wheel_view);
		// Clears the sound played at start, so the later check sees only a sound from the drag.
		sounds().clearPlayed();
		touch(view(R.id.drag_area), MotionEvent.ACTION_DOWN, 10);
		// The move to the down position keeps the offset at 0; the next move of width / 2 shifts
		// the wheel by exactly that much, which the test expects to give mode 5.
		touch(view(R.id.drag_area), MotionEvent.ACTION_MOVE, 10);
		touch(view(R.id.drag_area), MotionEvent.ACTION_MOVE, 10 + screenWidth() / 2f);
		assertEquals(screenWidth() / 2f, wheel.getOffset(), 0f);
		assertEquals(5, (int) activity.modeint);
		assertTrue(sounds().wasResourcePlayed(R.raw.light_switch_on));
	}

	@Test
	public void wheelOffsetStaysOnTheScreenAndASecondFingerIsIgnored() {
		start(true);
		View wheel = view(R.id.wheel_view);
		touch(wheel, MotionEvent.ACTION_DOWN, 100);
		touch(wheel, MotionEvent.ACTION_MOVE, 100);
		// Dragging left from the start leaves the offset at its floor of 0, and dragging two
		// widths right stops it at the width.
		touch(wheel, MotionEvent.ACTION_MOVE, 50);
		assertEquals(0f, ((WheelView) wheel).getOffset(), 0f);
		touch(wheel, MotionEvent.ACTION_MOVE, 50 + 2 * screenWidth());
		assertEquals(screenWidth(), ((WheelView) wheel).getOffset(), 0f);

		// A two-pointer move and a following move to x 0 are expected to leave the offset
		// unchanged, yet the move to -30 lowers it by 30, so the drag carries on from x 0.
		touch(wheel, MotionEvent.ACTION_MOVE, 0, 200);
		touch(wheel, MotionEvent.ACTION_MOVE, 0);
		assertEquals(screenWidth(), ((WheelView) wheel).getOffset(), 0f);
		touch(wheel, MotionEvent.ACTION_MOVE, -30);
		assertEquals(screenWidth() - 30, ((WheelView) wheel).getOffset(), 0f);
	}

	@Test
	public void seekbarPicksTheModeFromZeroToTheScreenWidth() {
		start(true);
		SeekBar seekbar = (SeekBar) view(R.id.seekbar);
		assertEquals(screenWidth(), seekbar.getMax());
		seekbar.setProgress(screenWidth());
		assertEquals(10, (int) activity.modeint);
		seekbar.setProgress(0);
		assertEquals(0, (int) activity.modeint);
		assertTrue(torchOn());
	}

	@Test
	public void aModeChangeWhileTheSwitchIsOffKeepsTheTorchOff() {
		start(true);
		lightSwitch().setChecked(false);
		((SeekBar) view(R.id.seekbar)).setProgress(screenWidth() / 2);
		assertFalse(torchOn());
		assertEquals(Arrays.asList(), torchChanges(2000));
	}

	@Test
	public void withoutACameraFlashTheScreenFlashShowsWhileTheLightIsOn() {
		start(false);
		assertNull(activity.mCamera);
		assertEquals(View.VISIBLE, view(R.id.screen_flash).getVisibility());
		lightSwitch().setChecked(false);
		assertEquals(View.GONE, view(R.id.screen_flash).getVisibility());
	}

	@Test
	public void pauseTurnsTheLightOffAndFreesTheCameraUnlessTheAdCausedIt() {
		start(true);
		((SeekBar) view(R.id.seekbar)).setProgress(screenWidth() / 11 + 1); // strobe, 1000 ms
		idle(300);
		// The camera is kept because pause is expected to release it and resume to open another.
		Camera camera = activity.mCamera;
		controller.pause();
		assertFalse(lightSwitch().isChecked());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		assertNotNull(activity.mCamera);
		assertFalse(shadowOf(activity.mCamera).isReleased());
		assertFalse(lightSwitch().isChecked());
		assertEquals(Arrays.asList(), torchChanges(2000));

		lightSwitch().setChecked(true);
		((AdListener) ReflectionHelpers.getField(activity, "mInterstitialListener")).onAdLoaded();
		controller.pause();
		assertTrue(lightSwitch().isChecked());
		assertTrue(torchOn());
	}

	@Test
	public void adLoadingHidesWhenNoAdCanBeHadAndTheBannerLoadsAfterOneSecond() {
		activity = Robolectric.buildActivity(FlashlightActivity.class).create().get();
		assertEquals(View.VISIBLE, view(R.id.ad_loading).getVisibility());
		// An interstitial request to the stub fails only when the looper runs its posted message,
		// so the looper must be idled before ad_loading can be expected to hide.
		idle(900);
		assertEquals(View.GONE, view(R.id.ad_loading).getVisibility());
		// Only the AdView stub's loadAd log contains the word banner, so these checks place the
		// banner request after 900 ms and by 1000 ms.
		assertTrue(ShadowLog.getLogsForTag("Ads").stream().noneMatch(log -> log.msg.contains("banner")));
		idle(100);
		assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.contains("banner")));
	}

	/** A camera whose parameters can't be set, as on a phone where the torch fails. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters params) {
			// Every call throws, so each attempt to change the flash mode fails, from the first
			// one on.
			throw new RuntimeException("setParameters failed");
		}
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void aCameraErrorFallsBackToTheScreenFlashAndReachesCrashlytics() {
		start(true);
		// The activity is expected to catch the failure, show the screen flash and pass the
		// exception to Crashlytics.logException, whose stub logs it with its throwable under the
		// tag matched below.
		assertEquals(View.VISIBLE, view(R.id.screen_flash).getVisibility());
		assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
				.anyMatch(log -> "setParameters failed".equals(log.throwable.getMessage())));
	}
}
