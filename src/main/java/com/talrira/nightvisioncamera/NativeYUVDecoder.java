/*
 * Loads the NativeYUVDecode native library when the class initializes and exposes its functions,
 * including YUV-to-Bitmap decoding, as static native methods.
 */
package com.talrira.nightvisioncamera;

import android.graphics.Bitmap;

public class NativeYUVDecoder {
	
	static {
		System.loadLibrary("NativeYUVDecode"); 
	}
	
	public static native void intialize();
	public static native void cleanup();
	public static native int getNumberOfProcessors();
	public static native int decodeYUV(Bitmap dst, byte yuvData[], int width, int height, int numThreads);
}
