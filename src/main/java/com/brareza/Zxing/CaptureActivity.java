/*
 * Opens the camera in onResume and releases it in onPause, showing its preview on the layout's
 * SurfaceView and passing every preview frame to onPreviewFrame. Each frame is read as a luminance
 * plane of the full preview size, binarized, and decoded by one shared ZXing reader. The first
 * decode that succeeds sets the result and finishes the activity. A frame without a code is
 * ignored. surfaceCreated attaches the display again when the surface appears after the camera was
 * opened.
 */
package com.brareza.Zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.seltarel.cloud.R;

/**
 * Shows the camera preview and decodes its frames; the first code found is returned as RESULT_OK
 * with its text in the extra "KEY_result". Back returns no data.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private final String TAG = getClass().getSimpleName();
	/**
	 * One reader serves every frame and is reset after each attempt in the finally block below.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Null while paused or when opening failed; onPause and surfaceCreated check for that before
	 * using it.
	 */
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If open throws, camera stays null from the last onPause. If a later step throws,
			// camera is set but not previewing, and onPause still releases it.
			camera = Camera.open();
			// The surface may not exist yet at this point; surfaceCreated sets the display again
			// once it does.
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "camera not available", e);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame bytes start with the Y plane of the preview size, which is all
		// PlanarYUVLuminanceSource reads; for 640x480 that is the first 307200 bytes.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// NotFound, Checksum and Format exceptions all extend ReaderException, so any failed
			// frame falls into the catch below.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("KEY_result", result.getText()));
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			if (camera != null)
				camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception e) {
			Log.e(TAG, "preview display failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
}
