/*
 * Draws the processed camera frame full-screen and lays the camera controls over it: a zoom slider
 * on the left edge, a light-sensitivity slider on the right, and a bottom row of gallery, flash,
 * camera-switch and save buttons. onTouch and onDraw each compute the same positions from the view
 * size and mMetrics, so a change to the layout in one must be made in the other. imageProcessed
 * stores the next bitmap and its fill scale, which doDraw then applies. Timers set by touches and
 * callbacks are counted down in onDraw using the real time between frames, which fades labels and
 * the focus box.
 */
package com.talrira.nightvisioncamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class UserView extends View implements View.OnTouchListener, Camera.AutoFocusCallback
{
	MainActivity mActivity;
	
	Bitmap mTakenPhoto = null;
	Bitmap mProcessedImg = null;
	ViewThread mThread = null;
	Canvas mPhotoCanvas = null;
	/**
	 * Static, so the frame clock is shared by every instance; zero means no frame has been drawn
	 * yet.
	 */
	static double mLastFrameTime = 0;
		
	float mMusicVolume = 0.0f;
	
	int mMaxTasks = 1;
	float mStateTime = 0;
	float mShootPhotoState = 1.0f;
	float mTimeSinceLastFap = 0;
	float mTimeSinceLastAh = 0;
	float mTimeSinceAutoFocus = 0;
	boolean mAutoFocusResult = false;
	
	float mImageScaleX = 1.0f;
	float mImageScaleY = 1.0f;
	boolean mSwitchOverlay = false;
	float mOverlayTimer = 0.0f;
	float mZoomTimer = 0.0f;
	boolean mZoomReleased = true;
	float mSensitivityTimer = 0.0f;
	boolean mSensitivityReleased = true;
	float mPhotoTakenTime = 0.0f;
	/**
	 * Tracks whether the torch was last switched on; it changes only when the preview accepts the
	 * new mode.
	 */
	private boolean mFlashEnabled = false;
	/**
	 * Decides whether the gallery button responds and whether it is drawn at full opacity.
	 */
	private boolean mPhotosAvailable = false;
	
	float [] mLastSensorValues = new float[3];
	boolean mInitialSensorValuesSet = false;
	boolean mSensorRegistered = false;
	
	boolean mShootPhotos = false;
	boolean mPhotoShot = true;
	
	boolean mImgIconFlashPressed = false;
	boolean mImgIconFocusPressed = false;
	
	int mOverlayMode = 0;
	
	/**
	 * Set when onDraw finishes; touch handlers use it to limit repaint requests.
	 */
	long mMillisLastDraw = 0;
	
	DisplayMetrics mMetrics = new DisplayMetrics();
	Toast mToast = null;
	int mAskFullCounter = 0;
	
	boolean mFartingEnabled = false;
	float mFartTimer = 0.0f;
	int mLastFartSound = -1;
	
	long mProcessMillis = 0;
	long mProcessCount = 0;
							
	Paint mOnDrawPaint = new Paint();
	Paint mZoomPaint = new Paint();
	Rect mSrcRect = new Rect();
	Rect mDestRect = new Rect();

	Paint mOnDoDrawPaint = new Paint();
	Matrix mDoDrawMatrix = new Matrix();
	Paint mDrawNonScaledPaint = new Paint();
	
	/**
	 * The metrics filled here are read by every layout calculation in onTouch and onDraw.
	 */
	UserView(MainActivity activity)
	{
		super(activity);
		mActivity=activity;

		verifyImagesExist();
		setOnTouchListener(this);
				
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
	 */
	public void showToast(String text, int duration)
	{
		if (mToast != null)
		{
			mToast.setText(text);
			mToast.setDuration(duration);
			mToast.show();
		}
		else
		{
			mToast = Toast.makeText(mActivity, text, duration);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
	}
	
	void verifyImagesExist()
	{
		mPhotosAvailable = false;
		
		try
		{
			// listFiles returns null when the folder does not exist; the length check then throws,
			// and the catch leaves mPhotosAvailable false.
			File path = new File(Environment.getExternalStorageDirectory().toString() + "/NightVisionCamera/");
			File[] images = path.listFiles();
			if (images.length>0) mPhotosAvailable = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	@Override
	public boolean onTouch(View v,MotionEvent event) 
	{
		// Releasing the finger lets onDraw start fading the zoom and sensitivity labels.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			mZoomReleased = true;
			mSensitivityReleased = true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (mActivity.getCameraPreview().isZoomSupported())
			{
				int startY = 110;
				// Bottom of the slider track, 50 px above the button row; onDraw computes the same
				// value when drawing the track.
				int endY = getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-50-(mMetrics.densityDpi*6/17);
			   
				if (event.getX() < 70 && event.getY() > 100 && event.getY() < endY + 10)
			    {
			    	// Maps the finger's height on the track to a level between 0 and 1, top being
			    	// 1. With startY 110, endY 610 and y 360 the fraction is 250/500, giving 0.5;
			    	// touches above or below the track clamp to 1 or 0.
			    	float zoom = 1.0f - Math.min(Math.max((float)((int)event.getY()-startY)/(endY-startY), 0.0f), 1.0f);
					
			    	// Moves pass false and the first touch passes true to setZoom, so the two
			    	// cases are told apart.
			    	if (event.getAction() == MotionEvent.ACTION_MOVE)
						mActivity.getCameraPreview().setZoom(zoom,false);
					else
						mActivity.getCameraPreview().setZoom(zoom,true);
					
					// Repaints at most once per 150 ms after the last finished draw, so dragging
					// does not flood the UI thread.
					if (System.currentTimeMillis()-mMillisLastDraw > 150)
						postInvalidate();
					// A full timer shows the label; onDraw counts it down only after ACTION_UP has
					// set mZoomReleased.
					mZoomTimer = 1.0f;
					mZoomReleased = false;
			    }	
			}
			
			int startX = getWidth() - 30;
			int startY = 110;
			int endY = getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-50-(mMetrics.densityDpi*6/17);
		   
			// Same mapping as the zoom slider, but for the right-hand strip; the value goes
			// straight to the activity, where onDraw reads it back to place the handle.
			if (event.getX() > startX-40 && event.getY() > 100 && event.getY() < endY + 10)
		    {
		    	float sensitivity = 1.0f - Math.min(Math.max((float)((int)event.getY()-startY)/(endY-startY), 0.0f), 1.0f);
				mActivity.mLightSensitivity = sensitivity;
				
				if (System.currentTimeMillis()-mMillisLastDraw > 150)
					postInvalidate();
				mSensitivityTimer = 1.0f;
				mSensitivityReleased = false;
		    }	
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			// With more than one pointer, the second pointer's position is used for the button hit
			// tests.
			if (event.getPointerCount() > 1)
			{
				x = (int)event.getX(1);
				y = (int)event.getY(1);
			}
			
			if (mActivity.isFree() && x > getWidth()-Resources.mImgMoreApps.getWidth()-20 && y < Resources.mImgMoreApps.getHeight()+20)
			{
				AdManager.trackPageView("moreapps");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:" + "ExampleStudio"));
				mActivity.startActivity(intent);				
			}
			
			if (mActivity.isFree() && event.getX() < Resources.mImgShareApp.getWidth()+20 && event.getY() < Resources.mImgShareApp.getHeight()+20)
			{
				mActivity.askUpgradeToFull("Thank you for considering the ad-free version.");
			}
			else
			{
				// Button row position; it must match the one used in onDraw.
				int posY = getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-(mMetrics.densityDpi*6/17);
				int posX = 10;
				int spacing = Resources.mImgIconGallery.getScaledWidth(mMetrics)+10;
				
				// Paid build has no space reserved under the icons, so the row sits 10 px above the
				// bottom; the offset here must match the one in onDraw.
				if (!mActivity.isFree()) posY = getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-10;
				
				// Each hit box is the icon grown by 10 px on every side. The folder is checked
				// again first, since photos may have been deleted since the last check.
				if (mPhotosAvailable && x > posX-10 && y > posY-10 && x < posX+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && y < posY+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
				{
					verifyImagesExist();
					
					if (!mPhotosAvailable) return false;
					
					File path = new File(Environment.getExternalStorageDirectory().toString() + "/NightVisionCamera/");
					Intent intent = new Intent(); 
					intent.setAction(android.content.Intent.ACTION_VIEW); 
					// Opens the first entry listFiles returns; that method does not promise any
					// order.
					intent.setDataAndType(Uri.parse("file://"+path.listFiles()[0].getAbsolutePath()), "image/*"); 
					mActivity.startActivity(intent);
				}
				
				// The next slot is always taken, because the gallery icon is always drawn, only
				// dimmed.
				posX = posX + spacing;
				
				if (mActivity.getCameraPreview().isFlashSupported())
				{
					if (x > posX - 10 && y > posY-10 && x < posX+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && y < posY+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
					{
						// The flag flips only when the preview accepts the mode, so the icon never
						// shows a state the camera did not take.
						if (mActivity.getCameraPreview().setFlashMode(mFlashEnabled?"off":"torch"))
							mFlashEnabled = !mFlashEnabled;
						else
							Toast.makeText(mActivity, "Error: Unable to control flash", Toast.LENGTH_SHORT).show();
					}
					// Optional buttons take a slot only when they are shown, so later hit boxes
					// line up with the icons drawn in onDraw.
					posX = posX + spacing;
				}
				
				if (mActivity.getCameraPreview().getNbCameras() > 1)
				{
					if (!mSwitchOverlay && x > posX - 10 && y > posY-10 && x < posX+10+Resources.mImgIconGallery.getScaledWidth(mMetrics) && y < posY+10+Resources.mImgIconGallery.getScaledHeight(mMetrics))
					{
						if (mActivity.getCameraPreview().switchCamera())
							showToast("Camera switched",Toast.LENGTH_SHORT);
						else 
							showToast("Unable to switch camera, device has only one camera.",Toast.LENGTH_SHORT);
					}
					posX = posX + spacing;					
				}
				
				// The save button is anchored to the right edge and does not depend on how many
				// optional buttons are shown.
				posX = getWidth() - 10 - spacing;
				
				if (x > posX - 10 && y > posY - 10 && x < posX + 10 + Resources.mImgIconGallery.getScaledWidth(mMetrics) && y < posY + 10 + Resources.mImgIconGallery.getScaledHeight(mMetrics))
				{
					// Renders only the camera frame through doDraw, with smoothing on, into a
					// view-sized bitmap, so the saved image has no sliders or buttons. The bitmap
					// is recycled right after save returns.
					Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					doDraw(canvas, true);
					mActivity.save(bitmap);
					bitmap.recycle();
					showToast("Image saved",Toast.LENGTH_SHORT);
				}
			}
			
			// Down events are always consumed so that the move and up events of the same gesture
			// reach this listener.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			mImgIconFocusPressed = false;
			mImgIconFlashPressed = false;
		}
		
		return false;
	}
	
	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
		
	public void reportAverageDiff(int diff)
	{
		// Raises the volume by one fiftieth of the difference, capped at 1; a diff of 25 adds 0.5.
		// onDraw lowers it again.
		mMusicVolume = Math.min(mMusicVolume + (diff/50.0f), 1.0f);
	}
		
	@Override
    public void onDraw(Canvas canvas)
    {
		// Frame times are in seconds; dt is zero on the first frame, so timers do not jump.
		double startFrameTime = System.currentTimeMillis()/1000.0;
		double dt = startFrameTime-mLastFrameTime;
		if (mLastFrameTime == 0) dt = 0;
		
		// Volume falls by 2 per second and never drops below 0.1.
		mMusicVolume = (float)Math.max(mMusicVolume - dt*2,0.1f);
		SoundManager.setMusicVolume(mMusicVolume);
		
		mLastFrameTime = startFrameTime;
		// Limits each frame's step to 0.1 s so a long pause does not jump the state clock.
		mStateTime += Math.min(dt, 0.1f);
		
		doDraw(canvas, false);
		
		// Shown while focusing and while the result timer is above zero. The box is green on
		// success and red on failure, and fades over half a second because the timer starts at 1
		// and drops by 2 per second.
		if (mTimeSinceAutoFocus > 0.0f || mActivity.getCameraPreview().isAutoFocusInProgress())
		{
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			if (!mAutoFocusResult) paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3.0f);
			paint.setAlpha((int)Math.max(255.0f*mTimeSinceAutoFocus,0.0f));
			
			// While focusing the box stays half-transparent gray and the timer is left as it is.
			if (mActivity.getCameraPreview().isAutoFocusInProgress())
			{
				paint.setColor(Color.GRAY);
				paint.setAlpha(128);
			}
			else
			{
				mTimeSinceAutoFocus -= 2*dt;
			}
			
			int boxHalfSize = 30;
			int centerX = getWidth()/2;
			int centerY = getHeight()/2;
			canvas.drawRect(new Rect(centerX-boxHalfSize,centerY-boxHalfSize,centerX+boxHalfSize,centerY+boxHalfSize),paint);
			
		}
		
		int posY = 0;
		
		mOnDrawPaint.setAlpha(255);
		
		if (!mPhotosAvailable) mOnDrawPaint.setAlpha(128);
		
		int posX = 10;
		// Must match the row position in onTouch.
		posY = canvas.getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-(mMetrics.densityDpi*6/17);
		int spacing = Resources.mImgIconGallery.getScaledWidth(mMetrics)+10;
		
		if (!mActivity.isFree()) posY = getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-10;
		
		if (mActivity.getCameraPreview().isZoomSupported())
		{
			mZoomPaint.setStrokeWidth(3.0f*mMetrics.scaledDensity);
			mZoomPaint.setAlpha(192);
						
			int startX = 30;
			int startY = 110;
			int endY = canvas.getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-50-(mMetrics.densityDpi*6/17);
			// Inverse of the touch mapping: zoom level 1 puts the handle at startY and level 0 at
			// endY.
			int zoomY = (int)(startY + (endY-startY)*(1.0f-mActivity.getCameraPreview().getZoomLevel()));
			
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(64);
			mSrcRect.set(startX-15,startY-5,startX+15,endY+5);
			canvas.drawRect(mSrcRect,mZoomPaint);
			
			mZoomPaint.setColor(Color.BLACK);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(startX, startY, startX, endY, mZoomPaint);
			
			canvas.drawLine(startX-10, startY, startX+10, startY, mZoomPaint);
			canvas.drawLine(startX-10, endY, startX+10, endY, mZoomPaint);	
			
			mSrcRect.set(startX-8, zoomY-3, startX+8, zoomY+3);			
			canvas.drawRect(mSrcRect,mZoomPaint);
			
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(192);
			
			canvas.drawLine(startX - 6, zoomY, startX+6, zoomY, mZoomPaint);			
			// Icons are drawn at pixel size just above and below the track.
			drawNonScaledBitmap(canvas, Resources.mImgIconZoomIn, startX-15, startY-40);
			drawNonScaledBitmap(canvas, Resources.mImgIconZoomOut, startX-15, endY+8);
			
			// Label alpha follows the timer, so it fades out over one second once the finger
			// lifts.
			if (mZoomTimer > 0)
			{
				mZoomPaint.setFilterBitmap(true);
				mZoomPaint.setAntiAlias(true);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha((int)(128*mZoomTimer));
				mSrcRect.set(70,zoomY-15,70+100,zoomY+15);
				canvas.drawRect(mSrcRect,mZoomPaint);	
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha((int)(255*mZoomTimer));
				mZoomPaint.setTextSize(18);
				mZoomPaint.setTextAlign(Align.CENTER);
				canvas.drawText("Zoom " + (int)(100*mActivity.getCameraPreview().getZoomLevel()) + "%", 70+50, zoomY+6, mZoomPaint);
				if (mZoomReleased)
					mZoomTimer -= dt;
				
				mZoomPaint.setFilterBitmap(false);
				mZoomPaint.setAntiAlias(false);
			}
		}
		
		{
			mZoomPaint.setStrokeWidth(3.0f*mMetrics.scaledDensity);
			mZoomPaint.setAlpha(192);
						
			int startX = canvas.getWidth()-30;
			int startY = 110;
			int endY = canvas.getHeight()-Resources.mImgIconGallery.getScaledHeight(mMetrics)-50-(mMetrics.densityDpi*6/17);
			
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(64);
			mSrcRect.set(startX-15,startY-5,startX+15,endY+5);
			canvas.drawRect(mSrcRect,mZoomPaint);
			
			mZoomPaint.setColor(Color.BLACK);
			mZoomPaint.setAlpha(192);
			canvas.drawLine(startX, startY, startX, endY, mZoomPaint);
			canvas.drawLine(startX-10, startY, startX+10, startY, mZoomPaint);
			canvas.drawLine(startX-10, endY, startX+10, endY, mZoomPaint);
			
			// Same track layout as the zoom slider, drawn on the right edge whether or not zoom is
			// supported.
			int sensitivityY = (int)(startY + (endY-startY)*(1.0f-mActivity.mLightSensitivity));
			mSrcRect.set(startX-8, sensitivityY-3, startX+8, sensitivityY+3);			
			canvas.drawRect(mSrcRect,mZoomPaint);
			
			mZoomPaint.setColor(Color.WHITE);
			mZoomPaint.setAlpha(192);
			
			canvas.drawLine(startX - 6, sensitivityY, startX+6, sensitivityY, mZoomPaint);
			
			drawNonScaledBitmap(canvas, Resources.mImgIconSensitivityMore, startX-15, startY-40);
			drawNonScaledBitmap(canvas, Resources.mImgIconSensitivityLess, startX-15, endY+8);
						
			if (mSensitivityTimer > 0)
			{
				mZoomPaint.setFilterBitmap(true);
				mZoomPaint.setAntiAlias(true);
				mZoomPaint.setColor(Color.BLACK);
				mZoomPaint.setAlpha((int)(128*mSensitivityTimer));
				mSrcRect.set(startX-40,sensitivityY-15,startX-40-120,sensitivityY+15);
				canvas.drawRect(mSrcRect,mZoomPaint);
				mZoomPaint.setColor(Color.WHITE);
				mZoomPaint.setAlpha((int)(255*mSensitivityTimer));
				mZoomPaint.setTextSize(18);
				mZoomPaint.setTextAlign(Align.CENTER);
				canvas.drawText("Sensitivity " + (int)(100*mActivity.mLightSensitivity), startX-40-60, sensitivityY+6, mZoomPaint);
				
				if (mSensitivityReleased)
					mSensitivityTimer -= dt;
				
				mZoomPaint.setFilterBitmap(false);
				mZoomPaint.setAntiAlias(false);
			}
		}
		
		// Alpha is 128 here when there are no photos, showing a disabled gallery button, and is
		// reset to 255 for the remaining icons.
		canvas.drawBitmap(Resources.mImgIconGallery, posX, posY, mOnDrawPaint);
		posX = posX + spacing;
		mOnDrawPaint.setAlpha(255);

		if (mActivity.getCameraPreview().isFlashSupported())
		{
			if (mFlashEnabled)
				canvas.drawBitmap(Resources.mImgIconFlashOn, posX, posY, mOnDrawPaint);
			else
				canvas.drawBitmap(Resources.mImgIconFlashOff, posX, posY, mOnDrawPaint);
			
			posX = posX + spacing;
		}
		else		
			mFlashEnabled = false;
		
		if (mActivity.getCameraPreview().getNbCameras() > 1)
		{
			canvas.drawBitmap(Resources.mImgIconSwitchCamera, posX, posY, mOnDrawPaint);
			posX = posX + spacing;
		}
		
		posX = canvas.getWidth() - 10 - spacing;
		canvas.drawBitmap(Resources.mImgIconSave, posX, posY, mOnDrawPaint);
		
		// The free build shows two badges in the top corners; their sizes match the touch areas
		// tested in onTouch.
		if (mActivity.isFree())
		{
			mSrcRect.set(0, 0, Resources.mImgMoreApps.getWidth(), Resources.mImgMoreApps.getHeight());
			mDestRect.set(canvas.getWidth()-10-Resources.mImgMoreApps.getWidth(), 10, canvas.getWidth()-10, 10+Resources.mImgMoreApps.getHeight());
			canvas.drawBitmap(Resources.mImgMoreApps, mSrcRect, mDestRect, mOnDrawPaint);
			
			mSrcRect.set(0, 0, Resources.mImgShareApp.getWidth(), Resources.mImgShareApp.getHeight());
			mDestRect.set(10, 10, 10+Resources.mImgShareApp.getWidth(), 10+Resources.mImgShareApp.getHeight());
			// Draws the ad-free image in the rectangle sized from the share-app bitmap.
			canvas.drawBitmap(Resources.mImgAdFree, mSrcRect, mDestRect, mOnDrawPaint);
		}
		
		super.onDraw(canvas);	
		// Timestamp used by the repaint throttle in onTouch.
		mMillisLastDraw = System.currentTimeMillis();
    }
	
	private void doDraw(Canvas canvas, boolean renderForSaving)
	{
		// Until the first frame arrives the view is filled with opaque black.
		if (mProcessedImg != null)
    	{
    		// Filtering costs time on every preview frame, so it is used only for the one-off
    		// saved image.
    		if (renderForSaving)
    		{
    			mOnDoDrawPaint.setFilterBitmap(true);
    			mOnDoDrawPaint.setAntiAlias(true);
    		}
    		else
    		{
    			mOnDoDrawPaint.setFilterBitmap(false);
    			mOnDoDrawPaint.setAntiAlias(false);
    		}
			// Moves the bitmap's center to the origin so that scaling, mirroring and rotation all
			// happen about its center, then places it at the canvas center.
			mDoDrawMatrix.setTranslate(-mProcessedImg.getWidth()/2.0f,-mProcessedImg.getHeight()/2.0f);
			mDoDrawMatrix.postScale(mImageScaleX, mImageScaleY);
			mDoDrawMatrix.postRotate(mActivity.getCameraPreview().getCameraRotation());
			mDoDrawMatrix.postTranslate(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
			canvas.drawBitmap(mProcessedImg, mDoDrawMatrix,mOnDoDrawPaint);
    	}
    	else
    		canvas.drawARGB(255,0,0,0);
	}
	
	/**
	 * Draws the bitmap at its own pixel size. It writes to mSrcRect and mDestRect, so callers must
	 * set those rectangles again before using them.
	 */
	private void drawNonScaledBitmap(Canvas canv, Bitmap bmp,int x,int y)
    {
		mSrcRect.set(0,0,bmp.getWidth(),bmp.getHeight());
		mDestRect.set(x, y, x+bmp.getWidth(), y+bmp.getHeight());
		canv.drawBitmap(bmp, mSrcRect, mDestRect, mDrawNonScaledPaint);
    }
	
	public void imageProcessed(Bitmap img)
	{	
		// At 90 or 270 degrees the image is drawn on its side, so its height spans the view's
		// width.
		if (mActivity.getCameraPreview().getCameraRotation() == 90 || mActivity.getCameraPreview().getCameraRotation() == 270)
		{
			mImageScaleX = (float)getWidth() / img.getHeight();
			mImageScaleY = (float)getHeight() / img.getWidth();
		}
		else
		{
			mImageScaleX = (float)getWidth() / img.getWidth();
			mImageScaleY = (float)getHeight() / img.getHeight();
		}
		
		// Both axes take the larger scale, so the image covers the view and is cropped rather than
		// letterboxed. For a 1080x1920 view and a 640x480 image at 90 degrees, 1080/480 is 2.25
		// and 1920/640 is 3, so both become 3.
		if (mImageScaleX > mImageScaleY)	mImageScaleY = mImageScaleX;
		else if (mImageScaleX < mImageScaleY)	mImageScaleX = mImageScaleY;		
		
		// The front camera is mirrored on the axis that becomes horizontal after rotation, which
		// is Y for sideways images and X otherwise.
		if (mActivity.getCameraPreview().isFrontCamera())
		if (mActivity.getCameraPreview().getCameraRotation() == 90 || mActivity.getCameraPreview().getCameraRotation() == 270)
			mImageScaleY *= -1.0f;
		else
			mImageScaleX *= -1.0f;
				
		// Only stored here; the frame appears on the next onDraw.
		mProcessedImg = img;
	}
	
	public void onPreviewFrameSave()
	{
		SoundManager.playSound(R.raw.shutter, 1.0f, 1.0f);
		// A new photo makes the gallery button usable without checking the folder again.
		mPhotosAvailable = true;
		mPhotoTakenTime = 1.0f;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) 
	{		
		SoundManager.playSound(R.raw.beep, 1.0f, 0.2f);
		// Starts the one-unit fade of the focus box drawn by onDraw, with its color set by the
		// result.
		mTimeSinceAutoFocus = 1;
		mAutoFocusResult = success;
	}
}
