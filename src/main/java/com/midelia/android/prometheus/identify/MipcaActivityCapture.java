/*
 * Scans an ID card. The activity waits for the preview surface, opens the shared CameraManager on
 * it, and creates a CaptureActivityHandler that takes over focusing, frame capture and
 * recognition. The handler comes back through handleDecode with the name and number pictures and
 * the recognised number. The pictures are written to external storage, and the number and the
 * paths are returned to the caller as the activity's result. onPause ends the handler and then
 * closes the camera, so every resume goes through initCamera again: at once if the surface
 * survived, otherwise from surfaceCreated.
 */
package com.midelia.android.prometheus.identify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 扫描身份证：相机预览，CaptureActivityHandler对焦、取帧、识别号码，
 * 结果（号码、姓名和号码的图片路径）交回BindIdCard。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "MipcaActivityCapture";
	private CaptureActivityHandler handler;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_capture);
		hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The handler is ended before closeDriver releases the camera, and the reference is
			// dropped so that initCamera builds a new handler on the next resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException e) {
			Log.e(TAG, "camera", e);
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			// The activity finishes without calling setResult, so the caller receives
			// RESULT_CANCELED and no extras.
			finish();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, null);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second surfaceCreated opening the camera and creating a handler twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The number and the name and number pictures (saved on the SD card) go back to the caller;
	 * the whole treated frame is not kept.
	 */
	public void handleDecode(Bitmap nameBmp, Bitmap codeBmp, Bitmap treatedBmp, String number) {
		Intent data = new Intent();
		data.putExtra("idcardno", number);
		try {
			// If the first save throws, the second put is skipped. The caller can then get the
			// number with one or both picture paths missing, while the result is still RESULT_OK.
			data.putExtra("namepic", save(nameBmp, "idcard_name.png"));
			data.putExtra("numberpic", save(codeBmp, "idcard_number.png"));
		} catch (IOException e) {
			Log.e(TAG, "pictures not saved", e);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	private String save(Bitmap bitmap, String name) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "idcard");
		// Each scan writes the same two file names in the idcard folder, so the pictures from an
		// earlier scan are overwritten.
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}
}
