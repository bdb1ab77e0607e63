package com.talrira.nightvisioncamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The live night view, and the decoder that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	
	/**
	 * Each of the four bytes, alpha included, may be off by 8 to allow for rounding in the YUV
	 * conversion.
	 */
	static void assertColour(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8)
			assertTrue(String.format("expected %08x, was %08x", expected, actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) <= 8);
	}
	
	@Test
	public void frameIsDecodedAndDrawnRotatedToCoverTheView() {
		Start.registerCameras(2);
		MainActivity activity = Start.launch();
		Start.deliverFrame(activity, Start.colourBars(320, 240, 0xffff0000, 0xff0000ff));
		
		// No preview size has the turned view's ratio (470x320), so the closest height wins: 320x240
		UserView view = activity.getUserView();
		Bitmap frame = view.mProcessedImg;
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		assertColour(0xffff0000, frame.getPixel(10, 120));
		assertColour(0xff0000ff, frame.getPixel(310, 120));
		
		// 240x320 once turned, scaled by 470/320 on both axes to cover the 320x470 view
		assertEquals(470f / 320f, view.mImageScaleX, 1e-4);
		assertEquals(470f / 320f, view.mImageScaleY, 1e-4);
		
		// The back camera turns the frame 90 degrees: its left half is the screen's top half
		Bitmap screen = Start.screen(activity);
		assertColour(0xffff0000, screen.getPixel(160, 150));
		assertColour(0xff0000ff, screen.getPixel(160, 320));
	}
	
	@Test
	public void previewSizeOfTheViewsRatioWinsOverTheClosestHeight() {
		Start.registerCameras(1);
		Camera camera = Camera.open(0);
		// 720x480 (1.5) is closest to the view's 470/320 (about 1.47), so it wins over 640x480,
		// whose height is the same.
		camera.getParameters().set("preview-size-values", "320x240,640x480,720x480");
		camera.release();
		
		assertEquals(720, Start.launch().getCameraPreview().getPreviewWidth());
	}
	
	@Test
	public void cameraThatCannotBeOpenedClosesTheActivity() {
		// With no camera, opening fails and the activity finishes with a toast.
		Start.registerCameras(0);
		MainActivity activity = Start.launch();
		
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to initialize camera"));
	}
	
	@Test
	public void decoderConvertsNV21ToARGBOverSeveralThreads() {
		byte[] nv21 = {
			81, 81, 81, 81, 16, (byte)235, 16, (byte)235,	// Y: two red rows, then black and white
			(byte)240, 90, (byte)128, (byte)128				// VU: red, then grey
		};
		Bitmap bitmap = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
		// Three threads over four rows; the uneven split must still cover every row.
		assertEquals(0, NativeYUVDecoder.decodeYUV(bitmap, nv21, 2, 4, 3));
		
		int[] pixels = new int[8];
		bitmap.getPixels(pixels, 0, 2, 0, 0, 2, 4);
		assertArrayEquals(new int[] { 0xffff0000, 0xffff0000, 0xffff0000, 0xffff0000, 0xff000000, 0xffffffff, 0xff000000, 0xffffffff }, pixels);
		assertTrue(NativeYUVDecoder.getNumberOfProcessors() >= 1);
	}
	
	@Test
	public void decoderRefusesDataShorterThanAFrame() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// A 2x2 frame needs 6 bytes (4 of Y and one VU pair), so 5 is refused and the bitmap is
		// left untouched.
		assertTrue(NativeYUVDecoder.decodeYUV(bitmap, new byte[5], 2, 2, 1) < 0);
		assertEquals(0, bitmap.getPixel(0, 0));
	}
}
