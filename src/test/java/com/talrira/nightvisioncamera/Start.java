package com.talrira.nightvisioncamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric is the host, and this class does the host's part. It registers a back
 * and a front camera, launches MainActivity, raises the surface callbacks as the window system
 * would, delivers one generated preview frame and writes what the window shows to
 * target/screen.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void start() throws Exception {
		registerCameras(2);
		MainActivity activity = launch();
		deliverFrame(activity, colourBars(activity.getCameraPreview().getPreviewWidth(), activity.getCameraPreview().getPreviewHeight()));
		
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Talrira: wrote target/screen.png");
	}
	
	/** Registers a back camera (id 0) and, with two, a front camera (id 1), with zoom, flash and scene modes. */
	static void registerCameras(int count) {
		// Clears the cameras registered by an earlier test.
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < count; id++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			
			// The parameters set here stay with this id, so CameraPreview finds them when it opens
			// the camera.
			Camera camera = Camera.open(id);
			Camera.Parameters params = camera.getParameters();
			params.set("zoom-supported", "true");
			params.set("max-zoom", "30");
			params.set("flash-mode", "off");
			params.set("flash-mode-values", "off,torch");
			params.set("scene-mode", "auto");
			params.set("scene-mode-values", "auto,night");
			camera.release();
		}
	}
	
	/** Launches MainActivity and raises surfaceCreated and surfaceChanged for its preview. */
	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CameraPreview preview = activity.getCameraPreview();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		
		// These are raised here because the test host does not raise them by itself.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// An activity that is already finishing, as with no camera, gets no surfaceChanged.
		if (!activity.isFinishing())
			holder.emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		return activity;
	}
	
	/** Hands an NV21 frame to the open camera's preview callback, as the camera would. */
	static void deliverFrame(MainActivity activity, byte[] nv21) {
		shadowOf(activity.getCameraPreview().mCamera).invokePreviewCallback(nv21);
	}
	
	/** What the window shows, drawn into a bitmap. */
	static Bitmap screen(MainActivity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	/** An NV21 frame of vertical bars, one for each colour given, by BT.601 from RGB. */
	static byte[] colourBars(int width, int height, int... colours) {
		if (colours.length == 0)
			colours = new int[] { 0xffffffff, 0xffffff00, 0xff00ffff, 0xff00ff00, 0xffff00ff, 0xffff0000, 0xff0000ff, 0xff202020 };
		
		// The Y plane is width * height bytes, followed by interleaved VU at half resolution:
		// 320x240 gives 76800 + 38400 = 115200.
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Each bar is width / count pixels wide: 40 px for eight bars over 320.
				int c = colours[x * colours.length / width];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				// BT.601 studio range in integers, with +128 rounding before the shift by 8.
				nv21[y * width + x] = (byte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// One VU pair for each 2x2 block, taken from its top-left pixel.
				if (y % 2 == 0 && x % 2 == 0)
				{
					// A chroma row is width bytes long and even x lands on a pair: width 320, y 2
					// and x 4 give 76800 + 320 + 4.
					int vu = width * height + (y / 2) * width + x;
					// V comes before U, as in NV21.
					nv21[vu] = (byte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					nv21[vu + 1] = (byte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return nv21;
	}
}
