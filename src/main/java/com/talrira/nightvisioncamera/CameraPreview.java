/*
 * Shows a live camera preview in a SurfaceView: the camera opens when the surface is created, is
 * configured and previewed whenever the surface size changes, and is released when the surface is
 * destroyed. initCameraParameters picks preview and picture sizes with pickBestSizeMatch and then
 * selects the night scene mode; startPreview stops the preview, reruns that setup and restarts it
 * with the frame callback. mCameraReady gates takePicture, and mAutoFocusInProgress lets one
 * autofocus run at a time. The flash, scene, exposure and zoom setters read the current
 * parameters, change one value and write them back.
 */
package com.talrira.nightvisioncamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
	
	boolean		mShowFlashButton = false;
	
	SurfaceHolder	mHolder;
	Camera			mCamera;
	boolean			mFrontFacing		= false;
	/**
	 * Set by openCamera on API 9 and later: 90 for a back camera, 270 for a front one; either
	 * value makes initCameraParameters swap width and height.
	 */
	int				mRotation			= 90;
	
	Camera.Size		mPictureSize, mPreviewSize;
	
	List<Camera.Size>	mPictureSizes, mPreviewSizes;
	
	MainActivity				mActivity;
	
	Camera.PictureCallback		mPictureCallback;
	Camera.PreviewCallback		mPreviewCallback;
	Camera.AutoFocusCallback	mAutoFocusCallback;
	
	/**
	 * Set by startPreview and switchCamera; cleared by takePicture and releaseCamera.
	 */
	boolean					mCameraReady			= false;
	boolean					mPreviewStarted			= false;
	boolean					mAutoFocusInProgress	= false;
	
	int						mPreviewWidth			= 0;
	int						mPreviewHeight			= 0;
	
	CameraPreview(MainActivity context, Camera.PictureCallback picCallback, Camera.PreviewCallback preCallback) {
		super(context);
		mActivity = context;
		mPictureCallback = picCallback;
		mPreviewCallback = preCallback;
		
		// Camera.getNumberOfCameras exists only from API 9, so older devices count as one camera.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			mNbCameras = Camera.getNumberOfCameras();
		else
			mNbCameras = 1;
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mDisplayOrientation = display.getRotation();
		
		// Reopens the camera last chosen by switchCamera; if that fails, the activity closes.
		if(!openCamera(mCameraIdx))
		{
			Toast.makeText(mActivity, "Unable to initialize camera, make sure no other camera apps are running or try rebooting your phone.", Toast.LENGTH_LONG).show();
			mActivity.finish();
		}
	}
	
	public boolean switchCamera()
	{
		if( mNbCameras >= 2 )
		{
			// Cycles with wrap-around: with two cameras the index goes 0, 1, 0.
			mCameraIdx++; 
			if(mCameraIdx>=mNbCameras)
				mCameraIdx = 0;
			
			if( openCamera(mCameraIdx) )
			{
				mFlashMode = "";
				initCameraParameters(getWidth(), getHeight());
				startPreview(mPreviewCallback);
				mCameraReady = true;
				
				System.out.println("Talrira: cameraSwitch ok");
				
				return true;
			}
		}
		
		return false;
	}
	
	public int getNbCameras()
	{
		return mNbCameras;
	}
	
	public int getCameraRotation()
	{
		return mRotation;
	}
	
	/**
	 * Releases any open camera first, then opens idx. On API 9 and later it records facing and
	 * rotation, while older versions open the default camera and configure it at once. Any
	 * exception zeroes the preview size and returns false.
	 */
	public boolean openCamera(int idx)
	{
		System.out.println("Talrira: Opening camera "+idx);
		if(mCamera != null)
		{
			releaseCamera();
		}
		
		try {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) 
			{
				mCamera = Camera.open(idx);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(idx, info);
				if( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					mFrontFacing = false;
					mRotation = 90;
				}
				else
				{
					mFrontFacing = true;
					mRotation = 270;
				}
			}
			else
			{
				mCamera = Camera.open();
				initCameraParameters(getWidth(), getHeight());
			}
		} catch (Exception e) {
			Toast.makeText(mActivity, "Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG).show();
    		mPreviewHeight = 0;
    		mPreviewWidth = 0;
    		return false;
		}
		
		mCamera.setDisplayOrientation(90);
		try {
			// A failure here is only printed; the method still returns true.
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public boolean isFrontCamera()
	{
		return mFrontFacing;
	}
	
	/**
	 * The first pass keeps sizes whose width/height ratio is within 0.1 of w/h and takes the one
	 * with the height closest to h, the earliest on ties; if none qualify, a second pass uses
	 * height alone. Null or empty input gives null. For 1920x1080: 640x480 fails the ratio test,
	 * 1280x720 is 360 off, and 1920x1088 is 8 off and wins.
	 */
	private Camera.Size pickBestSizeMatch(int w, int h, List<Camera.Size> choices)
	{
		Camera.Size best = null;
		double ratio = (double)w / h;
		if(choices != null)
		{
			double		minDiff = Double.MAX_VALUE;
			int			targetHeight = h;
			
			for( Camera.Size size : choices ) {
				double newRatio = (double)size.width/size.height;
				if(Math.abs(newRatio-ratio) > 0.1)
					continue;
				
				if (Math.abs(size.height - targetHeight) < minDiff) {
					best = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			
			if(best == null) 
			{
				minDiff = Double.MAX_VALUE;
				for( Camera.Size size : choices ) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						best = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}	
			}
		}
		
		return best;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview
		// and release the camera.
		releaseCamera();
	}
	
	int mDisplayOrientation		= 90;
	int	mNbCameras				= 0;
	int mCameraIdx				= 0;
	int mCameraRotation			= 0;
	/**
	 * Does nothing when no camera is open.
	 */
	private void releaseCamera() {		
		if(mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			mCameraReady = false;
		}
	}
	
	public int getPreviewWidth()
	{
		return mPreviewWidth;
	}
	
	public int getPreviewHeight()
	{
		return mPreviewHeight;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		
		Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mDisplayOrientation = display.getRotation();
		
		if(mCamera != null) {
			// startPreview configures the camera again using the view's own size before
			// restarting.
			initCameraParameters(w, h);
	
			// Important: Call startPreview() to start updating the preview
			// surface. Preview must be started before you can take a picture.
			startPreview(mPreviewCallback);
		}
	}
	
	float			mZoomLevel			= 0;
	String			mFlashMode			= "";
	
	/**
	 * v runs from -1 to 1, scaling the maximum when positive and the negative minimum when
	 * negative. With limits of -12 and 12, v = 0.5 gives 6 and v = -0.25 gives -3, while v = 0
	 * changes nothing.
	 */
	public void setExposureCompensation(float v)
	{
		if( mCamera != null ) 
		{
			android.hardware.Camera.Parameters params = mCamera.getParameters();
			float minEv = params.getMinExposureCompensation();
			float maxEv = params.getMaxExposureCompensation();
			
			// Both limits being zero means exposure compensation is unsupported.
			if(minEv != 0.f || maxEv != 0.f)
			{
				if(v > 0)
					params.setExposureCompensation((int)(maxEv * v));
				else
				if(v < 0)
					params.setExposureCompensation((int)((-v)*minEv));
				
				try {
					mCamera.setParameters(params);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Requires an open camera. For a 90 or 270 degree rotation the view size is swapped, so a
	 * 720x1280 view is matched as 1280x720. If the parameters cannot be applied, the preview size
	 * is zeroed, the user view redraws and night mode is skipped.
	 */
	private void initCameraParameters(int w, int h) {
		Camera.Parameters parameters = mCamera.getParameters();
		
		if( parameters.getFlashMode() != null && parameters.getFlashMode().length() > 1 )
			mShowFlashButton = true;
		else
			mShowFlashButton = false;
		
		int tmp = w;
		if(mRotation == 90 || mRotation == 270)
		{
			w = h;
			h = tmp;
		}
		
		parameters.setPictureFormat(ImageFormat.JPEG);
		parameters.setJpegQuality(100);
		// JPEGs are always tagged with 90 degrees, whichever camera is open.
		parameters.setRotation(90);
		
		/* Query available preview sizes */	
		mPreviewSizes = parameters.getSupportedPreviewSizes();
		
		/* Query available picture sizes */	
		mPictureSizes = parameters.getSupportedPictureSizes();		
		
		System.out.println("Talrira: query preview sizes");
		
		mPreviewSize = pickBestSizeMatch(w, h, mPreviewSizes);
		mPreviewWidth = mPreviewSize.width;
		mPreviewHeight = mPreviewSize.height;
		
		System.out.println("Talrira: query picture sizes");
		mPictureSize = pickBestSizeMatch(w, h, mPictureSizes);
		
		
		System.out.println("Talrira: ViewSize "+getWidth()/2+"x"+getHeight()/2);						  
		System.out.println("Talrira: Suggested preview size "+mPreviewSize.width+"x"+mPreviewSize.height);
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		
		System.out.println("Talrira: Suggested picture size "+mPictureSize.width+"x"+mPictureSize.height);
		parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
		
		
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Toast.makeText(mActivity, "Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG).show();
    		mPreviewHeight = 0;
    		mPreviewWidth = 0;
    		mActivity.getUserView().postInvalidate();
			return;
		}
		
		System.out.println("Talrira: Camera parameter init ok\n");
		
		/* Select night mode by default */
		setSceneMode("night");
	}
	
	/**
	 * Requires an open camera. A null current scene mode means scene modes are unsupported, so
	 * nothing is set; failures to apply are ignored.
	 */
	public void setSceneMode(String sceneMode)
	{
		Camera.Parameters parameters = mCamera.getParameters();
		
		if( parameters.getSceneMode() != null )
		{
			parameters.setSceneMode(sceneMode);
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
			}
		}
	}
	
	public boolean isFlashSupported()
	{
		if( mCamera != null )
		{
			android.hardware.Camera.Parameters params = mCamera.getParameters();
			return (params.getFlashMode() != null);
		}		
		
		return false;
	}
	
	/**
	 * mode must not be null. Turning the flash off switches to the night scene, and any other mode
	 * switches to auto. mFlashMode changes only after the parameters are applied, and any
	 * exception returns false.
	 */
	public boolean setFlashMode(String mode)
	{
		if( mCamera != null ) 
		{
			try {
				if( mode.equals("off"))
					setSceneMode("night");
				else
					setSceneMode("auto");
				
				android.hardware.Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(mode);
				mCamera.setParameters(params);
				mFlashMode = mode;
				return true;				
			} catch(Exception e)
			{
			}
		}
		
		return false;
	}
	
	public void autoFocus(Camera.AutoFocusCallback callback)
	{
		if( mCamera != null && !mAutoFocusInProgress ) 
		{
			try {
				mAutoFocusCallback = callback;
				// The flag is set only if autoFocus does not throw; onAutoFocus clears it.
				mCamera.autoFocus(this);
				mAutoFocusInProgress = true;
			} catch(Exception e)
			{
			}
		}
	}
	
	public boolean isAutoFocusInProgress()
	{
		return mAutoFocusInProgress;
	}
	
	public void takePicture(Camera.PictureCallback pictureCallback)
	{
		// Clearing the flag blocks a second capture until startPreview or switchCamera runs again.
		if(mCameraReady)
		{
			mPictureCallback = pictureCallback;			
			mCamera.takePicture(null, null, mPictureCallback);
			mCameraReady = false;
		}
	}
	
	public boolean isReady()
	{
		return mCameraReady;
	}
	
	/**
	 * Stores the callback for onResume and switchCamera, then stops, reconfigures and restarts the
	 * preview. Any exception, including one from a closed camera, zeroes the preview size.
	 */
	public void startPreview(Camera.PreviewCallback previewCallback) 
	{
		try {
			mPreviewCallback = previewCallback;
			mCamera.stopPreview();
			initCameraParameters(getWidth(), getHeight());
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCameraReady = true;
		} catch (Exception e) {
    		Toast.makeText(mActivity, "Warning: Unable to start preview properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG).show();
    		mPreviewHeight = 0;
    		mPreviewWidth = 0;
    		mActivity.getUserView().postInvalidate();
    		return;
		}
	}
	
	public void onAutoFocus(boolean success, Camera camera)
	{
		if(mAutoFocusCallback != null)
			mAutoFocusCallback.onAutoFocus(success, camera);
		
		// The flag is cleared after the callback runs, so an autoFocus call made inside that
		// callback is ignored.
		mAutoFocusInProgress = false;
	}
	
	public boolean isZoomSupported()
	{
		if( mCamera != null )
		{
			android.hardware.Camera.Parameters params = mCamera.getParameters();
			return params.isZoomSupported();
		}
		
		return false;
	}
	
	/**
	 * Requires an open camera; the level is kept for getZoomLevel even when zoom is unsupported.
	 */
	public void setZoom(float zoomLevel, boolean smoothZoom)
	{
		/* zoomLevel between 0 and 1 */
		
		mZoomLevel = zoomLevel;
		
		android.hardware.Camera.Parameters params = mCamera.getParameters();
		
		if(params.isZoomSupported())
		{
			int		maxZoom = params.getMaxZoom();
			// With maxZoom 30, level 0.5 gives (int)15.25 = 15 and level 1 gives (int)30.499 = 30.
			int		zoom = Math.min((int)((maxZoom+0.499f)*zoomLevel), maxZoom);
			params.setZoom(zoom);
			
			try {
				mCamera.setParameters(params);
			} catch (Exception e) {
			}
		}		
	}
	
	public float getZoomLevel()
	{
		return mZoomLevel;
	}
	
	/**
	 * Stops the preview but keeps the camera open for onResume.
	 */
	public void onPause(){
		if( mCamera != null )
		{
			mCamera.stopPreview();
		}
	}
	
	public void onResume(){
		if( mCamera != null ) 
		{
			initCameraParameters(getWidth(), getHeight());
			mCamera.setPreviewCallback(mPreviewCallback);
			
			try {
				mCamera.startPreview();				
			} catch (Exception e) {
				mPreviewHeight = 0;
	    		mPreviewWidth = 0;
	    		mActivity.getUserView().postInvalidate();
			}
		}
	}
}
