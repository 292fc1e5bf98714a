/*
 * Runs a flashlight screen where a toggle switch turns the camera torch on or off, and a draggable
 * wheel or a seek bar picks one of eleven modes: steady light, nine blink speeds, or an SOS
 * pattern. Drag and seek-bar input becomes a mode index through pxToModeint. onModeChange then
 * sets the blink interval and flags, and check starts either a steady torch or a two-runnable
 * blink loop on blinkHandler. The flags isSolidMode, isPause and isSosMode are read on every tick
 * of that loop, so changing them stops or reshapes it. Lifecycle and surface callbacks open and
 * release the camera, and an interstitial shown on load is kept from switching the light off.
 */
package com.dorridex.flashlight;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.dorridex.flashlight.app.FlashLightApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class FlashlightActivity extends AppCompatActivity implements SurfaceHolder.Callback ,SeekBar.OnSeekBarChangeListener{
	private static final String TAG = FlashlightActivity.class.getSimpleName();

	private ImageView mLight;

	private ToggleButton mLightSwitch;
	private SeekBar mSeekbar;
	private ImageView mOverimg;
	/**
	 * Screen width in pixels once onCreate has run; until then it is zero, and pxToModeint and the
	 * drag listener do nothing.
	 */
	int maxPxOffset=0;
	int minPxOffset=0;
	float mXScale = 1;
	/**
	 * Highest mode index: mode 0 is steady light, 1 to 9 blink, and this value selects SOS.
	 */
	int maxMode = 10;

	private int mSoundOnId = 0, mSoundOffId = 0;
	Camera mCamera;
	Context mContext;
	private SoundPool mSoundPool;
	Camera.Parameters mParameters;
	Integer milliseconds;

	private int mActivePointerId;
	/**
	 * Set when a touch starts or a second finger appears, so the next event re-bases mPreviousX
	 * instead of producing a jump.
	 */
	private Boolean mNeedsInitPointer = false;
	Vibrator mVibrator;
	/**
	 * When true the blink runnables stop acting; it is also true whenever the switch is off.
	 */
	Boolean isPause = true;
	Integer modeint = 0;
	Boolean isSolidMode = false;
	Boolean isSosMode = false;
	/**
	 * Set just before the interstitial is shown, so the onPause that showing causes leaves the
	 * light and camera as they are.
	 */
	Boolean isPausedByAd = false;

	/**
	 * SOS delays in milliseconds, three short, three long, three short; mSosIndex walks this array
	 * and wraps.
	 */
	private int[] mSosSequence = new int[]{500, 500, 500 /* s */, 1000, 1000, 1000 /* o */, 500, 500, 500 /* s */};
	private int mSosIndex = 0;

	private WheelView mWheel;

	/**
	 * True only while mCamera is open; when false, flashOn shows the on-screen flash view and
	 * flashOff only hides it.
	 */
	boolean isCameraReady = false;

	private float mPreviousX = -1;
	private float mPreviousY = -1;

	/**
	 * Must run after setContentView, because every lookup reads the inflated layout; the wheel and
	 * the drag area share one touch listener.
	 */
	private void initView(){
		findViewById(R.id.drag_area).setOnTouchListener(mOnDragTouchListener);
		mWheel = findViewById(R.id.wheel_view);
		mSeekbar = findViewById(R.id.seekbar);
		mSeekbar.setOnSeekBarChangeListener(this);
		mScreenFlash = findViewById(R.id.screen_flash);

		mAdLoading = findViewById(R.id.ad_loading);
		mAdView = findViewById(R.id.adView);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		findViewById(R.id.wheel_view).setOnTouchListener(mOnDragTouchListener);

		mLightSwitch = findViewById(R.id.light_switch);
		mOverimg = findViewById(R.id.over_img);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		modeint = 0;
		// Overwritten by onModeChange once the switch is turned on below.
		milliseconds = 100;
		isSolidMode = true;
		isSosMode = false;
		isPause=false;
		mContext = getApplicationContext();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int w_screen = displaymetrics.widthPixels;
		int strobeWidth = getResources().getDimensionPixelSize(R.dimen.strobe_width);
		int strobeScale = (int) ((1.0 * w_screen / strobeWidth) * getResources().getDimensionPixelSize(R.dimen.strobe_height));


		// The wheel offset and the seek bar both run from 0 to this width, and pxToModeint divides
		// by it.
		maxPxOffset = w_screen;
		minPxOffset = -maxPxOffset;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);

		// Both switch sounds are loaded up front, and load returns the ids that playSound passes
		// to play.
		mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
		mSoundOnId = mSoundPool.load(this, R.raw.light_switch_on, 1);
		mSoundOffId = mSoundPool.load(this, R.raw.light_switch_off, 1);
		setContentView(R.layout.main);
		initView();

		mSeekbar.setMax(w_screen);
		mWheel.setLimit(w_screen);
		mWheel.invalidate();

		// The camera is opened and the flash forced off before the listener exists, so the
		// setChecked(false) below fires no callback.
		prepareCamera();
		flashOff();

		mLightSwitch.setChecked(false);
		mLightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isPause = false;
					prepareCamera();
					onModeChange();
					mVibrator.vibrate(15);
					mOverimg.setVisibility(View.GONE);
					playSound();
				} else {
					mOverimg.setVisibility(View.VISIBLE);
					isPause = true;
					flashOff();
					mVibrator.vibrate(15);
					playSound();
				}
			}

		});

		// The listener is attached now, so this runs its on branch: it opens the camera if needed
		// and starts the current mode.
		mLightSwitch.setChecked(true);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("86D5AFA5633A5555287450196FA9EC09").addTestDevice("E5DEBD6EF1F615CFEB0D84D2745D4A4C").addTestDevice("48C6D5DE524A438038F8567AFCECB9CB").addTestDevice("72585D5F90414815DF5173D4A355DF17").addTestDevice("C5E97FC52B89D7E5534B0188EBC062D5").build(); // test

		// create mInterstitialAd
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial_unit_id));
		Log.d("ad load time", "start");
		mInterstitialAd.loadAd(adRequest);
		Log.d("loaded", "start");
		mAdLoading.setVisibility(View.VISIBLE);
		// onAdLoaded shows the ad as soon as it arrives, and the loading indicator stays up until
		// a callback or the 5-second timer hides it.
		mInterstitialAd.setAdListener(mInterstitialListener);

		Handler h = new Handler();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdLoading.setVisibility(View.GONE);
			}
		}, 5000); // 5000毫秒后向handler中发送一个runnable，并且在run中让xxx消失

		// The banner loads one second after the interstitial request.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdView.loadAd(adRequest);
			}
		}, 1000);
	}


	/**
	 * Splits the width into maxMode + 1 equal bands and returns the band index, from 0 to maxMode.
	 * With a width of 1080, 540 px gives 11 × 0.5 = 5.5, truncated to mode 5. 1080 px gives 11,
	 * which is clamped to 10 (SOS).
	 */
	private int pxToModeint(float px) {
		if (maxPxOffset == 0)
			return 0;

		float position = px / maxPxOffset * mXScale;
		if (position > 1)
			position = 1;

		int m =  Math.abs((int) ((1 + maxMode) * position));
		if (m > maxMode)
			m = maxMode;

		return m;
	}



	/**
	 * Clears both mode flags and the SOS position first, so no state carries over from the
	 * previous mode. Mode 0 is steady, modes 1 to 9 shorten the blink from 1000 to 100 ms, and
	 * maxMode turns on SOS. The new mode takes effect at once only while the switch is on.
	 */
	private void onModeChange() {
		isSosMode = false;
		mSosIndex = 0;
		isSolidMode = false;
		if (modeint == 0) {
			isSolidMode = true;
			milliseconds = 500;
		} else if (modeint < maxMode) {
			if (modeint == 1) {
				milliseconds = 1000;
			}
			if (modeint == 2) {
				milliseconds = 800;
			}
			if (modeint == 3) {
				milliseconds = 600;
			}
			if (modeint == 4) {
				milliseconds = 420;
			}
			if (modeint == 5) {
				milliseconds = 330;
			}
			if (modeint == 6) {
				milliseconds = 280;
			}
			if (modeint == 7) {
				milliseconds = 200;
			}
			if (modeint == 8) {
				milliseconds = 150;
			}
			if (modeint == 9) {
				milliseconds = 100;
			}
		} else if (modeint == maxMode) {
			// sos mode
			milliseconds = 50;
			isSosMode = true;
		}

		if (mLightSwitch.isChecked()) {
			check();
		}
	}

	/**
	 * Chooses the sound from the switch's current state, so it must be called after the switch has
	 * changed.
	 */
	private void playSound() {
		if (mLightSwitch.isChecked()) {
			mSoundPool.play(mSoundOnId, 1, 1, 1, 0, 1f);
		} else {
			mSoundPool.play(mSoundOffId, 1, 1, 1, 0, 1f);
		}
	}

	/**
	 * Returns at once if the camera is already open. Without flash support mCamera stays null and
	 * the method returns false, so flashOn shows the screen flash view. The surface view is wired
	 * only the first time, since the preview needs a display surface, and later surface callbacks
	 * restart the preview.
	 */
	private boolean prepareCamera() {
		Log.d("Function", "prepareCamera");
		if (isCameraReady) {
			return true;
		}

		if (!FlashLightApp.isSupportFlashlight(mContext)) {
			Log.e("DEBUG", "no camera");
		} else {
			if (mCamera == null) {
				try {
					mCamera = Camera.open();
					Log.v("ObjectCode", "LedCamera:whyCamera=" + mCamera.hashCode());
					Log.v("ObjectCode", "LedCamera:activityObj=" + mCamera.hashCode());
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}

			if (mCamera != null && mSurfaceView == null) {
				mSurfaceView = findViewById(R.id.surface_view);
				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.addCallback(this);
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}

			restartPreview();
		}

		if (mCamera == null) {
			Log.e("DEBUG", "camera not found");
			isCameraReady = false;
			return false;
		}

		isCameraReady = true;
		return true;
	}

	private void releaseCamera() {
		Log.d("Function", "releaseCamera");
		// Cleared before the camera is released and set to null, so later flash calls take their
		// no-camera path.
		isCameraReady = false;
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * With a ready camera, this starts the preview and sets torch mode; without one, it shows the
	 * full-screen flash view. If setting torch mode fails, the camera is released, which clears
	 * isCameraReady, so the retry call takes the screen-flash branch.
	 */
	private void flashOn() {
		Log.d("Function", "flashOn");
		if (isCameraReady) {
			mScreenFlash.setVisibility(View.GONE);
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
				mCamera.startPreview();
			} catch (Exception e) {
				Crashlytics.logException(e);
				Log.e(TAG, "Error starting camera preview: " + e.getMessage(), e);
			}


			mParameters = mCamera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

			try {
				mCamera.setParameters(mParameters);
			} catch (Exception e) {
				releaseCamera();
				Crashlytics.logException(e);
				Log.e(TAG, "Error mCamera.setParameters: " + e.getMessage(), e);
				flashOn();
			}
		} else {
			mScreenFlash.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always hides the screen flash, then turns the torch off and stops the preview. On failure
	 * the camera is released, and the retry call only hides the screen flash.
	 */
	private void flashOff() {
		Log.d("Function", "flashOff");
		mScreenFlash.setVisibility(View.GONE);
		if (isCameraReady) {
			mParameters = mCamera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				mCamera.setParameters(mParameters);
				mCamera.stopPreview();
			} catch (Exception e) {
				releaseCamera();
				Crashlytics.logException(e);
				Log.e(TAG, "Error mCamera.setParameters: " + e.getMessage(), e);
				flashOff();
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so the blink runnables run on that thread's
	 * looper.
	 */
	final Handler blinkHandler = new Handler();

	/**
	 * One half of the blink loop: it turns the light on and schedules darkRunnable. The loop ends
	 * once isSolidMode or isPause is true, because then neither runnable posts the other.
	 */
	private Runnable lightRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			if (!isSolidMode && !isPause) {
				flashOn();
				dark();
			}
		}
	};
	private AdView mAdView;
	private View mLightFlag;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private View mScreenFlash;
	private InterstitialAd mInterstitialAd;
	private View mAdLoading;

	/**
	 * The other half: it turns the light off, schedules lightRunnable, then advances the SOS
	 * index. The off gap uses the current entry, and the next on time uses the following one,
	 * wrapping after the ninth.
	 */
	private Runnable darkRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			if (!isSolidMode && !isPause) {
				flashOff();
				light();

				if (isSosMode) {
					// if sos mode, light sequence needs to blink
					mSosIndex = (mSosIndex + 1) % mSosSequence.length;
				}
			}
		}
	};

	/**
	 * Removing any pending copy first keeps at most one lightRunnable queued, so repeated calls do
	 * not stack extra blinks.
	 */
	private void light() {
		blinkHandler.removeCallbacks(lightRunnable);
		blinkHandler.postDelayed(lightRunnable, isSosMode ? mSosSequence[mSosIndex] : milliseconds);
	}

	private void dark() {
		blinkHandler.removeCallbacks(darkRunnable);
		blinkHandler.postDelayed(darkRunnable, isSosMode ? mSosSequence[mSosIndex] : milliseconds);
	}

	private void continuous() {
		Log.d("Function", "continuous");
		flashOn();
	}

	/**
	 * Steady mode just turns the torch on. Otherwise any queued light step is dropped and one runs
	 * now, so the loop restarts at once with the new interval.
	 */
	private void check() {
		Log.d("Function", "check");
		if (isSolidMode) {
			continuous();
		} else {
			blinkHandler.removeCallbacks(lightRunnable);
			lightRunnable.run();
		}
	}

	private AdListener mInterstitialListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			mAdLoading.setVisibility(View.GONE);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			long time = System.currentTimeMillis();
			Log.d("Ads", "onAdLoaded");

			// Must be set before show, because showing pauses this activity and onPause reads this
			// flag.
			isPausedByAd = true;
			mInterstitialAd.show();
		}

		@Override
		public void onAdOpened() {
			Log.d("Ads", "onAdOpened");
			mAdLoading.setVisibility(View.GONE);
		}

		@Override
		public void onAdLeftApplication() {
			mAdLoading.setVisibility(View.GONE);
		}

		@Override
		public void onAdClosed() {
			mAdLoading.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Function", "onDestroy");
		// Stops the blink runnables from acting after the camera is released below.
		isPause = true;
		mAdView.destroy();
		mSoundPool.release();
		if (mLightSwitch.isChecked()) {
		}

		releaseCamera();
	}

	@Override
	protected void onPause() {
		Log.d("Function", "onPause");
		Log.d("Ads", "onPause, set loading GONE");
		mAdLoading.setVisibility(View.GONE);
		// Detaching the listener keeps a late load from showing the interstitial while the
		// activity is paused.
		if (mInterstitialAd != null) {mInterstitialAd.setAdListener(null);}
		mAdView.pause();
		// A pause caused by the interstitial is consumed once and leaves the light running. Any
		// other pause turns the switch off, which runs its off branch, and then releases the
		// camera.
		if (isPausedByAd) {
			isPausedByAd = false;
		} else {
			// reset state
			mLightSwitch.setChecked(false);
			isPause = true;
			Log.d("OnPause", "True");

			Log.v("OnPause", "Cam isn't null");
			flashOff();
			Log.v("OnPause", "CamPreview stopped");
			releaseCamera();
			Log.v("OnPause", "CamReleased");
		}

		super.onPause();
	}

	// reset state
	@Override
	protected void onResume() {
		super.onResume();

		// Blinks still pending from before the pause must stay dark while the switch is off.
		isPause = !mLightSwitch.isChecked();

		mAdView.resume();
		Log.v("OnResume", "True");

		prepareCamera();
	}

	/**
	 * Stops and restarts the preview on the current holder, logging and swallowing each failure so
	 * a surface that is not ready does not throw. It does nothing when no camera is open.
	 */
	private void restartPreview() {
		Log.d("Function", "restartPreview");
		if (mCamera == null) {
			return;
		}

		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		try {
			if (mSurfaceHolder.getSurface() == null) {
				Log.d(TAG, "surface is not ready");
			}

			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	/************************** SurfaceHolder.Callback ****************************/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("Function", "surfaceChanged");
		restartPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Function", "surfaceCreated");
		restartPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("Function", "surfaceDestroyed");
		// Releasing here clears isCameraReady, so flashing uses the screen view until
		// prepareCamera runs again.
		releaseCamera();
	}

	/**
	 * Single-finger moves add their horizontal delta to the wheel offset, and the clamped offset
	 * picks the mode. Events with more than one finger are ignored and force the next
	 * single-finger event to re-base, so lifting a finger does not make the wheel jump.
	 */
	private View.OnTouchListener mOnDragTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			int pointerCount = ev.getPointerCount();
			if (pointerCount != 1) {
				mNeedsInitPointer = true;
				Log.d("Debug", "multi touch detected: " + pointerCount);
				return false;
			}

			// we only process one pointer.
			float x = ev.getX();
			float y = ev.getY();

			if (maxPxOffset == 0) { // screen size have not inited, it always 0
				return false;
			}

			if (mNeedsInitPointer) {
				mPreviousX = x;
				mPreviousY = y;
				mNeedsInitPointer = false;
			}

			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Remember where we started (for dragging)

					mActivePointerId = ev.getPointerId(0);
					mNeedsInitPointer = true;

					break;
				}

				case MotionEvent.ACTION_MOVE: {
					final float dx = x - mPreviousX;
					mPreviousX = x;
					mPreviousY = y;
					mWheel.addOffset(dx);

					// Uses the wheel's clamped offset rather than the finger position, so the mode
					// follows how far the wheel has turned.
					int mode = pxToModeint(mWheel.getOffset());
					if (mode != modeint) {
						modeint = mode;
						onModeChange();
						playSound();
					}

					mWheel.invalidate();
					break;
				}
			}
			return true;
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int mode = pxToModeint(progress);
		if (mode != modeint) {
			modeint = mode;
			onModeChange();
			playSound();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
