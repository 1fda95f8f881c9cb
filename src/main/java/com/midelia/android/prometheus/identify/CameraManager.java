package com.midelia.android.prometheus.identify;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the scan screen: opens it on the preview surface, runs the preview, and
 * delivers auto-focus results and single preview frames to a handler as messages.
 */
public final class CameraManager {
	/**
	 * Created on first get() and kept for the life of the process. The camera it holds is freed
	 * only by closeDriver.
	 */
	private static CameraManager cameraManager;

	/** the open camera (package-visible for the device stand-in in tests) */
	Camera camera;
	private Camera.Size previewSize;
	/**
	 * True between startPreview and stopPreview. Frame and focus requests are ignored while it is
	 * false.
	 */
	private boolean previewing;

	public static CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	/**
	 * Does nothing if the camera is already open, so a second call keeps the first surface.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			// 竖屏显示预览，帧数据仍是横向的，由CaptureActivityHandler转正
			camera.setDisplayOrientation(90);
			// Read once on open. Every frame message reports this size, which is the unrotated
			// landscape size.
			previewSize = camera.getParameters().getPreviewSize();
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback before stopping keeps a pending frame request from
			// firing afterwards.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to handler as message: obj the NV21 data, arg1 width, arg2 height. */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			// One-shot: only the next frame is delivered, so the handler must ask again for each
			// frame.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(message, previewSize.width, previewSize.height, data).sendToTarget();
				}
			});
		}
	}

	/** When focusing ends, handler gets message with obj true or false (focused or not). */
	public void requestAutoFocus(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					handler.obtainMessage(message, success).sendToTarget();
				}
			});
		}
	}

	/**
	 * The framing area inside a portrait frame of width x height: a centred box of an ID card's
	 * proportions (54 x 85.6 mm, long side upright) filling 3/4 of the width or 9/10 of the height.
	 */
	public Rect getFramingRectInPreview(int width, int height) {
		// Example: 720 x 1280 gives a 540 x 856 box (856 is within 1152, the 9/10 cap), with left
		// 90 and top 212.
		int boxWidth = width * 3 / 4;
		int boxHeight = boxWidth * 856 / 540;
		// If the box is too tall, the height is capped instead. Example: 1080 x 1200 caps the
		// height at 1080, making the width 681.
		if (boxHeight > height * 9 / 10) {
			boxHeight = height * 9 / 10;
			boxWidth = boxHeight * 540 / 856;
		}
		int left = (width - boxWidth) / 2;
		int top = (height - boxHeight) / 2;
		return new Rect(left, top, left + boxWidth, top + boxHeight);
	}

	/** The frame's luminance cropped to the framing area. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// The rectangle is computed from the width and height passed in, which must be those of
		// data.
		Rect rect = getFramingRectInPreview(width, height);
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height());
	}
}
