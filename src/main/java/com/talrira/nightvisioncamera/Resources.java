/*
 * Decodes the app's icon drawables into static bitmaps that any code can read through the class
 * without a context. They stay null until a Resources instance is built, and each construction
 * decodes and replaces all thirteen.
 */
package com.talrira.nightvisioncamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Resources {
	
	static Bitmap mImgIconFocus, mImgIconFlashOn, mImgIconFlashOff, mImgIconGallery, mImgIconSave;
	static Bitmap mImgIconSwitchCamera, mImgIconZoomIn, mImgIconZoomOut, mImgIconSensitivityMore, mImgIconSensitivityLess;
	static Bitmap mImgMoreApps, mImgAdFree, mImgShareApp;
	
	Resources(Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inScaled false, each bitmap keeps the pixel size stored in the resource instead of
		// being scaled for screen density; ARGB_8888 asks for 32-bit pixels with alpha.
		opts.inScaled 			= false;
		opts.inPreferredConfig 	= Bitmap.Config.ARGB_8888;
		
		// The same options apply to every decode, so all icons share this pixel format.
		mImgIconFocus = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_focus, opts);
		mImgIconFlashOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_flash_on, opts);
		mImgIconFlashOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_flash_off, opts);
		mImgIconGallery = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_gallery, opts);
		mImgIconSave = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_save, opts);
		
		mImgIconSwitchCamera = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_switch_camera, opts);
		mImgIconZoomIn = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_in, opts);
		mImgIconZoomOut = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_out, opts);
		mImgIconSensitivityMore = BitmapFactory.decodeResource(context.getResources(), R.drawable.sensitivity_more, opts);
		mImgIconSensitivityLess = BitmapFactory.decodeResource(context.getResources(), R.drawable.sensitivity_less, opts);
		
		mImgMoreApps = BitmapFactory.decodeResource(context.getResources(), R.drawable.moreapps, opts);
		mImgAdFree = BitmapFactory.decodeResource(context.getResources(), R.drawable.adfree, opts);
		mImgShareApp = BitmapFactory.decodeResource(context.getResources(), R.drawable.shareapp, opts);
	}
}
