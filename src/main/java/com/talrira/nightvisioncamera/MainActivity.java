package com.talrira.nightvisioncamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Launcher activity: shows the camera preview with the UserView overlay on top, decodes each
 * preview frame into a bitmap for the overlay, and saves what the overlay renders.
 */
public class MainActivity extends LicenseCheck implements Camera.PreviewCallback {
	
	CameraPreview		mCameraPreview;
	UserView			mUserView;
	DeviceOrientation	mDeviceOrientation;
	Bitmap				mFrame					= null;
	
	/**
	 * Set by the sensitivity slider, from 0 to 1; the next preview frame applies it as exposure
	 * compensation. mAppliedLightSensitivity is -1 until the first frame applies it.
	 */
	float				mLightSensitivity			= 1.0f;
	float				mAppliedLightSensitivity	= -1.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new Resources(this);
		SoundManager.initSounds(this);
		SoundManager.loadSounds();
		NativeYUVDecoder.intialize();
		
		mDeviceOrientation = new DeviceOrientation(this);
		mCameraPreview = new CameraPreview(this, null, this);
		mUserView = new UserView(this);
		
		// The preview is the content and UserView is laid over it across the whole window, so
		// UserView draws on top and receives the touches.
		setContentView(mCameraPreview);
		addContentView(mUserView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mCameraPreview.onResume();
		mUserView.onResume();
		mDeviceOrientation.onResume();
		SoundManager.onResume();
	}
	
	@Override
	protected void onPause() {
		// The reverse of onResume: the camera, overlay and sensors are let go before
		// super.onPause.
		mCameraPreview.onPause();
		mUserView.onPause();
		mDeviceOrientation.onPause();
		SoundManager.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		SoundManager.cleanup();
		NativeYUVDecoder.cleanup();
		super.onDestroy();
	}
	
	public CameraPreview getCameraPreview() {
		return mCameraPreview;
	}
	
	public UserView getUserView() {
		return mUserView;
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
		int width = mCameraPreview.getPreviewWidth();
		int height = mCameraPreview.getPreviewHeight();
		
		// A zero size means the camera is not set up yet, or failed to be.
		if (width == 0 || height == 0)
			return;
		
		// Both fields start unequal (1 and -1), so the first frame always applies the sensitivity;
		// after that the camera is only written to when the slider has moved.
		if (mLightSensitivity != mAppliedLightSensitivity)
		{
			// Maps the 0..1 slider onto -1..1: 0 gives -1, 0.5 gives 0 and 1 gives 1.
			mCameraPreview.setExposureCompensation(mLightSensitivity * 2 - 1);
			mAppliedLightSensitivity = mLightSensitivity;
		}
		
		// One bitmap is reused for every frame and only reallocated when the preview size changes,
		// as after a camera switch.
		if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height)
			mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// Decodes in place into mFrame, so UserView is handed the same bitmap each frame and sees
		// it overwritten by the next one.
		NativeYUVDecoder.decodeYUV(mFrame, data, width, height, NativeYUVDecoder.getNumberOfProcessors());
		mUserView.imageProcessed(mFrame);
		mUserView.invalidate();
	}
	
	/**
	 * Writes the bitmap as a JPEG under a new name in the folder that UserView lists; the bitmap is
	 * written before this returns, since the caller recycles it right after.
	 */
	public void save(Bitmap bitmap) {
		File path = new File(Environment.getExternalStorageDirectory().toString() + "/NightVisionCamera/");
		path.mkdirs();
		
		try {
			// createTempFile puts a unique part between prefix and suffix, so a save never
			// overwrites an earlier photo.
			File file = File.createTempFile("NightVision_", ".jpg", path);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			System.out.println("Talrira: saved " + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write returns before onPreviewFrameSave, so that call only follows a
			// written file.
			return;
		}
		
		mUserView.onPreviewFrameSave();
	}
	
	public void askUpgradeToFull(String message) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(message + "\n\n" + getString(R.string.full_version_desc))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.full_version_market_url))));
				}
			})
			.setNegativeButton("No", null)
			.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys start an autofocus with UserView as its callback, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			mCameraPreview.autoFocus(mUserView);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
