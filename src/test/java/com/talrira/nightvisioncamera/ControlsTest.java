/*
 * Drives UserView's controls the way a user would, by dispatching touch events at fixed points on
 * the default screen, and checks the results where they land: the open camera's parameters, files
 * on external storage, started intents, dialogs, toasts and sounds. Key events test focus, and
 * accelerometer events sent through the shadow sensor manager test tilt. Each test starts from a
 * fresh activity with two cameras and one frame already delivered, so the overlay has an image to
 * draw and save.
 */
package com.talrira.nightvisioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controls, focus and tilt on the default 320x470 screen at 160 dpi, where UserView puts its
 * sliders between y 110 and 316 and its icon row (48 px icons) at y 366: gallery, flash and switch
 * from the left, save at the right end.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	
	/**
	 * Launched anew before each test; the tests reach into its fields and views directly.
	 */
	MainActivity mActivity;
	
	@Before
	public void launch() {
		// Two cameras are needed so the switch icon has a front camera to move to.
		Start.registerCameras(2);
		mActivity = Start.launch();
		// This first frame also applies the default sensitivity of 1, which the exposure test
		// relies on.
		Start.deliverFrame(mActivity, Start.colourBars(320, 240));
	}
	
	/**
	 * Sent to UserView itself rather than to the window; down time and event time are equal and no
	 * meta keys are held.
	 */
	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		mActivity.getUserView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
	
	/**
	 * A down and an up at the same point, with no move between, so the view sees a press and
	 * release in place.
	 */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}
	
	/**
	 * Reads whichever camera is open now, so after a switch it reflects the new camera.
	 */
	Camera.Parameters parameters() {
		return mActivity.getCameraPreview().mCamera.getParameters();
	}
	
	ShadowSoundPool soundPool() {
		// The pool is a private static field, read by reflection; both sounds are marked loaded so
		// that later play calls can be checked.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
		ShadowSoundPool shadow = shadowOf(pool);
		shadow.notifyResourceLoaded(R.raw.shutter, true);
		shadow.notifyResourceLoaded(R.raw.beep, true);
		return shadow;
	}
	
	@Test
	public void zoomSliderSetsTheCameraZoomClampedToItsEnds() {
		// y 213 lies halfway along the slider: (316 - 213) / 206 = 0.5, which on a max zoom of 30
		// gives 15.
		tap(30, 213);
		assertEquals(0.5f, mActivity.getCameraPreview().getZoomLevel(), 0.01f);
		assertEquals(15, parameters().getZoom());
		
		// Move events alone drag the slider; y 105 is above its top end and clamps to full zoom, y
		// 324 below its bottom end clamps to 0.
		touch(MotionEvent.ACTION_MOVE, 30, 105);
		assertEquals(30, parameters().getZoom());
		touch(MotionEvent.ACTION_MOVE, 30, 324);
		assertEquals(0, parameters().getZoom());
	}
	
	@Test
	public void sensitivitySliderScalesExposureTowardMinAndMax() {
		// Sensitivity 1 was passed on as compensation 1 * 2 - 1 = 1, which the camera reports as
		// 6.
		assertEquals(6, parameters().getExposureCompensation());
		
		// The bottom end sets sensitivity 0, but the camera changes only when the next frame
		// arrives.
		tap(290, 316);
		assertEquals(0f, mActivity.mLightSensitivity, 0f);
		Start.deliverFrame(mActivity, Start.colourBars(320, 240));
		assertEquals(-6, parameters().getExposureCompensation());
		
		// (316 - 161) / 206 is about 0.75, so compensation 0.5, which comes out as 3 of the 6
		// steps.
		tap(290, 161);
		Start.deliverFrame(mActivity, Start.colourBars(320, 240));
		assertEquals(3, parameters().getExposureCompensation());
	}
	
	@Test
	public void flashIconTogglesTorchAndSceneMode() {
		// registerCameras sets the scene to auto, so night here comes from the app.
		assertEquals("night", parameters().getSceneMode());
		
		// Turning the torch on moves the scene to auto; turning it off restores night.
		tap(92, 390);
		assertEquals("torch", parameters().getFlashMode());
		assertEquals("auto", parameters().getSceneMode());
		
		tap(92, 390);
		assertEquals("off", parameters().getFlashMode());
		assertEquals("night", parameters().getSceneMode());
	}
	
	@Test
	public void switchIconCyclesCamerasAndMirrorsTheFrontOne() {
		tap(150, 390);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("Camera switched", ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.getCameraPreview().isFrontCamera());
		
		Start.deliverFrame(mActivity, Start.colourBars(320, 240));
		// The 320x240 frame, turned to 240x320, is scaled by 470 / 320 to cover the view; the
		// negative Y scale mirrors the front camera's image.
		assertEquals(470f / 320f, mActivity.getUserView().mImageScaleX, 1e-4);
		assertEquals(-470f / 320f, mActivity.getUserView().mImageScaleY, 1e-4);
		
		tap(150, 390);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(mActivity.getCameraPreview().isFrontCamera());
		
		// A fresh launch with one camera, where switching has nowhere to go and returns false.
		Start.registerCameras(1);
		CameraPreview single = Start.launch().getCameraPreview();
		assertEquals(1, single.getNbCameras());
		assertFalse(single.switchCamera());
	}
	
	@Test
	public void saveIconWritesTheProcessedFrameAsJpeg() {
		// Taken before the tap so the sounds are marked loaded when the shutter plays.
		ShadowSoundPool sounds = soundPool();
		tap(276, 390);
		
		File[] saved = new File(Environment.getExternalStorageDirectory(), "NightVisionCamera").listFiles();
		assertEquals(1, saved.length);
		Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
		// The saved photo has the screen's size, not the frame's, since what is saved is the
		// overlay's rendering.
		assertEquals(320, photo.getWidth());
		assertEquals(470, photo.getHeight());
		// Frame x maps to screen y times 470 / 320: the fifth of the eight default bars, magenta,
		// spans frame x 160 to 199, so screen y 235 to 293.
		int centre = photo.getPixel(160, 250);
		assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) > 200);
		assertTrue(sounds.wasResourcePlayed(R.raw.shutter));
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void galleryIconOpensASavedPhotoOnlyWhenThereIsOne() {
		// Nothing has been saved yet in this test, so the gallery icon starts nothing.
		tap(34, 390);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		
		tap(276, 390);
		tap(34, 390);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());
		assertTrue(intent.getData().getPath().contains("/NightVisionCamera/"));
	}
	
	@Test
	public void moreAppsOpensTheMarketSearch() {
		tap(280, 30);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:ExampleStudio", intent.getDataString());
	}
	
	@Test
	public void upgradeButtonAsksAndOpensTheFullVersion() {
		tap(50, 30);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(mActivity.getString(R.string.full_version_desc)));
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler is posted to the main looper and runs only once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(mActivity.getString(R.string.full_version_market_url), intent.getDataString());
	}
	
	@Test
	public void focusKeyFocusesThenBeepsAndDrawsTheResultBox() {
		ShadowSoundPool sounds = soundPool();
		// MainActivity turns the focus key into an autofocus request reporting to UserView.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		assertTrue(mActivity.getCameraPreview().isAutoFocusInProgress());
		
		Camera camera = mActivity.getCameraPreview().mCamera;
		// Reports a successful focus, as the camera would when done.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(mActivity.getCameraPreview().isAutoFocusInProgress());
		assertTrue(sounds.wasResourcePlayed(R.raw.beep));
		// The box is 60 px wide round the centre (160, 235), stroked in green for a success
		assertEquals(Color.GREEN, Start.screen(mActivity).getPixel(130, 235));
	}
	
	@Test
	public void tiltGivesRelativeRotationForEachDisplayRotation() {
		SensorManager manager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// For each display rotation, the reading that tilts the device past the threshold one way
		float[][] tilts = { { 5, 0, 0 }, { 0, -5, 0 }, { -5, 0, 0 }, { 0, 5, 0 } };
		
		for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++)
		{
			shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			// Scale 1 tilts one way, -1 the other; 0.8 gives a reading of 4, expected to stay
			// within the threshold and give 0.
			for (float scale : new float[] { 1f, -1f, 0.8f })
			{
				float[] values = tilts[rotation].clone();
				for (int i = 0; i < 3; i++)
					values[i] *= scale;
				shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
				assertEquals(scale == 1f ? -90 : scale == -1f ? 90 : 0, DeviceOrientation.getRelativeRotation());
			}
			// The display rotation is reported in degrees, so index 3 reads as 270.
			assertEquals(rotation * 90, DeviceOrientation.getDisplayRotation());
		}
	}
}
