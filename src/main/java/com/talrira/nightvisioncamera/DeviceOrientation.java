package com.talrira.nightvisioncamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

/**
 * Buckets the accelerometer tilt into a rotation of 0, 90 or -90 so that UI items stay upright.
 * Results are kept in static fields read by other classes.
 */
public class DeviceOrientation implements SensorEventListener {
	
	// relative rotation the object needs to be rotated to compensate 
	// for device rotation in order to stay in the same position relative 
	// to the ground
	private static int mRelativeRotation = 0;
	// this is the rotation of the device ccw relative to it's natural position.
	private static int mDisplayRotation = 0;
	
	
	private Activity mActivity = null;
	private Display mDisplay = null;
	
	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;

	public DeviceOrientation(Activity activity) {
		mActivity = activity;
		mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		mDisplay = mActivity.getWindowManager().getDefaultDisplay(); 
		
	}
	
	protected void onResume() {
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	protected void onPause() {
		// make sure to turn our sensor off when the activity is paused
		mSensorManager.unregisterListener(this);
	}	
	  
	public void onSensorChanged(SensorEvent event) {
	    float x = event.values[0];
	    float y = event.values[1];
	    
	    float offsetRotation = 0.0f;
	    
	    // Chooses the accelerometer axis that points sideways for the current display rotation,
	    // with its sign flipped so a positive value means the same tilt direction.
	    switch(mDisplay.getRotation()){
		case Surface.ROTATION_0:
			mDisplayRotation = 0;
			offsetRotation = x;
			break;
		case Surface.ROTATION_90:
			mDisplayRotation = 90;
			offsetRotation = -y;
			break;
		case Surface.ROTATION_180:
			mDisplayRotation = 180;
			offsetRotation = -x;
			break;
		case Surface.ROTATION_270:
			mDisplayRotation = 270;
			offsetRotation = y;
			break;
		default:
			/* Should not happen */
	    }
	    
	    // A threshold of 4.5 m/s² is about halfway up to gravity (9.8), so the rotation flips only
	    // past roughly 27 degrees of tilt.
	    if( offsetRotation > 4.5 )
	    	mRelativeRotation = -90;
	    else 
	    if( offsetRotation < -4.5 )
	    	mRelativeRotation = 90;
	    else
	    	mRelativeRotation = 0;
	}

	public static int getRelativeRotation() {
		return mRelativeRotation;
	}
	
	public static int getDisplayRotation() {
		return mDisplayRotation;
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}	
}
