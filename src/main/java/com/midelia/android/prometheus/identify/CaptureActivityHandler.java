/*
 * Runs a camera loop that reads an 18-character ID number by OCR. The constructor starts the
 * preview and requests autofocus, and each autofocus message asks for a preview frame. getBitMap
 * rotates the frame and posts a greyscale crop to the activity's handler as decode_succeeded, and
 * handleDecode runs Tesseract on a background thread. doOcr takes the last word box, crops and
 * enlarges it, reads it and maps look-alike letters to digits. An accepted result posts suc, which
 * ends the engine and hands the crops, frame and text to the activity; otherwise autofocus is
 * requested again. The bitmaps, the text and the engine are static, so every instance shares them.
 */
package com.midelia.android.prometheus.identify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.midelia.android.prometheus.R;

import java.io.File;
import java.util.ArrayList;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();
	private final MipcaActivityCapture activity;
	private State state;
    private Bitmap nameBmp;
    private static Bitmap codeBmp;
    private static Bitmap bitmapTreated,bitmapSelected;
    private static String textResult = "";
    public final static String  BITMAP = "idcardbitmap";
    /**
     * The constructor initialises this shared engine with "eng" data under the external-storage
     * root, and suc ends it.
     */
    private static TessBaseAPI baseApi = new TessBaseAPI();

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * The order matters: the engine is set up first, then the preview starts, then the first
	 * autofocus request is made, and its completion message starts the capture loop.
	 */
	public CaptureActivityHandler(MipcaActivityCapture activity,
			String characterSet) {
		this.activity = activity;
		baseApi.init(getSDPath(), "eng");
		state = State.PREVIEW;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
		CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// 对焦完成后获取一帧预览图像
			CameraManager.get().requestPreviewFrame(this, R.id.get_bitmap);
			break;
		case R.id.decode_succeeded:
			Log.d(TAG, "Got decode succeeded message");
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			// A missing bundle passes null on, and rotate returns null unchanged.
			Bitmap barcode = bundle == null ? null : (Bitmap) bundle
					.getParcelable(BITMAP);
			handleDecode(barcode);
			break;
		case R.id.suc:
			// The engine is cleared and ended before the results are delivered; because it is
			// static, a new handler's constructor must initialise it again.
			baseApi.clear();
			baseApi.end();
				activity.handleDecode(nameBmp,codeBmp,bitmapTreated,textResult);
			break;
		case R.id.get_bitmap:
			// obj carries the raw preview bytes, with width in arg1 and height in arg2.
			getBitMap((byte[])message.obj , message.arg1 , message.arg2);
			break;
		}
	}

	public void handleDecode(final Bitmap barcode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. The static result fields written here are read later
				// when suc is handled.
				bitmapTreated = rotate(barcode, 270);
		        long startTime = System.currentTimeMillis();
		    	textResult = doOcr(bitmapTreated, "eng");
				long endTime = System.currentTimeMillis();
				 Log.i(TAG, "身份证号码:" + textResult);
				 // The text is accepted only at exactly 18 characters whose first 17 are digits,
				 // so 17 digits plus X passes, while a 17-character read requests autofocus again.
				 if(textResult.length() == 18 && isNumeric(textResult)){
					 sendEmptyMessage(R.id.suc);
				 }else{
					state = State.PREVIEW;
					CameraManager.get().requestAutoFocus(
							CaptureActivityHandler.this, R.id.auto_focus);
				 }
				 Log.i(TAG, "run time:" + (endTime - startTime));
			}
		}).start();
		
		
	}
	
	/* Rotate an image */
	public static Bitmap rotate(Bitmap b, int degrees) {
	// For zero degrees or a null bitmap the input is returned untouched. On success the source
	// bitmap is recycled, so callers must not use it afterwards; on OutOfMemoryError the original
	// is returned.
	if (degrees != 0 && b != null) {
	 Matrix m = new Matrix();
	 m.setRotate(degrees, (float) b.getWidth()/2, (float) b.getHeight()/2);
	 try {
	  Bitmap b2 = Bitmap.createBitmap(
	    b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	  if (b != b2) {
	   b.recycle();
	   b = b2;
	  }
	 } catch (OutOfMemoryError ex) {

	  }
	 }
	 return b;
	}
	
	public static boolean isNumeric(String str)
	{
		       // The loop starts at length-2, so the last character (the check digit, which may be X)
		       // is not checked; e.g. "1234" checks "1", "2" and "3".
		       for (int i = str.length()-1;--i>=0;)
		       {   
		              if (!Character.isDigit(str.charAt(i)))
		              {
		                     return false;
		              }
		       }
		       return true;
	}

	public String doOcr(Bitmap bitmap, String language) {
		int left,right,up,down,x,y,width,height;

    	Canvas canvas = new Canvas(bitmap);
 		Paint mPaint = new Paint();
 		mPaint.setStyle(Paint.Style.STROKE);
 		mPaint.setColor(activity.getResources().getColor(
 				R.color.white));
// OCR reads a mutable ARGB_8888 copy, while the canvas draws onto the original bitmap passed in.
Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
 		baseApi.setImage(bitmapCopy);
 		String line = "";
 		Pixa pixa = baseApi.getWords();
 		ArrayList<Rect> rects = pixa.getBoxRects();
 		pixa.recycle();
 		Log.i(TAG, "rectSize:" + rects.size());
 		try {
 			// The last word box is taken as the number; with no boxes, get(-1) throws, and the
 			// catch leaves line empty.
 			Rect rect = rects.get(rects.size() - 1);
    		left = rect.left;
    		right = rect.right;
    		up = rect.top;
    		down = rect.bottom;
    		// 识别区域四周各留出5px边距
    		x = left - 5;
    		y = up - 5;
    		width = right - left + 10;
    		height = down - up + 10;
    		
    		Log.v(TAG, "rect:" + left + " " + right + " " + up + " " + down);
    		int bitMapWidth = bitmapCopy.getWidth();
    		int bitMapHeight = bitmapCopy.getHeight();
    		// The corner is clamped at zero: a box left of 3 gives x = -2, which becomes 0.
    		if(x < 0)
    			x = 0;
    		if(y < 0)
    			y = 0;
    		// down - up + up + 5 reduces to down + 5; for example, bottom 398 in a 400-high bitmap
    		// makes the height 400 - top.
    		if(down - up + up + 5 >= bitMapHeight)
    			height = bitMapHeight - up;
    		if(right - left + left + 5 >= bitMapWidth)
    			width = bitMapWidth - left;
    		Log.v(TAG, "bitmap:" + bitMapWidth + " " + bitMapHeight);
    		Log.v(TAG, "x:" + x + " y:" + y + " width:" + width + " height:" + height);
    		codeBmp = Bitmap.createBitmap(bitmapCopy, x, y,
    				width, height);
    		Matrix matrix = new Matrix();
    		// The crop is doubled in both directions before recognition.
    		matrix.postScale(2.0f, 2.0f);
    		codeBmp = Bitmap.createBitmap(codeBmp, 0, 0, codeBmp.getWidth(), codeBmp.getHeight(),
                    matrix, true);
    		int nameX,nameY;
    		// With box width w = right - left, the name crop starts 0.33w left of the box and
    		// 0.88w above it, and is w/2 wide and w/6 high; w = 300 at left 400, top 500 gives x
    		// 301, y 236 and a size of 150x50.
    		if((rect.left - (rect.right - rect.left) * 0.33) < 0)
    			nameX = 0;
    		else
    			nameX = (int)(rect.left - (rect.right - rect.left) * 0.33);
    		if(rect.top - (rect.right - rect.left) * 0.88 < 0)
    			nameY = 0;
    		else
    			nameY = (int)(rect.top - (rect.right - rect.left) * 0.88);
    		nameBmp = Bitmap.createBitmap(bitmapCopy, nameX,nameY,
    				(rect.right - rect.left)/2,(rect.right - rect.left)/6);
    	    nameBmp = nameBmp.copy(Bitmap.Config.ARGB_8888, true);
    	    codeBmp = codeBmp.copy(Bitmap.Config.ARGB_8888, true);
    		baseApi.setImage(codeBmp);
    		line = baseApi.getUTF8Text();
    		Log.i(TAG, "line:" + line);
    		// Letters that look like digits are mapped to digits before the length and digit
    		// check.
    		line = modifyText(line);
    		Log.i(TAG, "text line:" + line);
    		// The box is drawn in white onto the original frame, which handleDecode later hands to
    		// the activity.
    		canvas.drawRect(rect, mPaint);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"catch an exception!" + e);
		}
 		// Clearing releases the image but keeps the engine initialised for the next frame.
 		baseApi.clear();
    	return line;
	}
	
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		// If no external storage is mounted, the path is empty and init finds no OCR data.
		return sdDir == null ? "" : sdDir.toString();

	}
	
    public String modifyText(String text) {
    	String result = "";
		// s/S become 5, z/Z 2, D, U, o, O, J and j 0, B 8 and ? 7; anything else passes through,
		// so "S1O?" becomes "5107".
		for (int i = 0; i < text.length(); i++) {
			String sigle = text.substring(i, i + 1);
			Log.v(TAG, "sigle:" + sigle);
			if (sigle.equals("s") || sigle.equals("S")) {
				sigle = "5";
			} else if (sigle.equals("Z") || sigle.equals("z")) {
				sigle = "2";
			} else if (sigle.equals("D") || sigle.equals("U")
					|| sigle.equals("o") || sigle.equals("O")
					|| sigle.equals("J") || sigle.equals("j")) {
				sigle = "0";
			} else if (sigle.equals("B")) {
				sigle = "8";
			} else if (sigle.equals("?")) {
				sigle = "7";
			}
			result += sigle;
		}
		return result;
	}
    
	public void quitSynchronously() {
		// Only sets the state and stops the preview.
		state = State.DONE;
		CameraManager.get().stopPreview();
	}
	
    private void getBitMap(byte[] data , int srcWidth , int srcHeight) {
        long startTime = System.currentTimeMillis();
        // 将预览数据顺时针旋转90度
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < srcHeight; y++) {
            for (int x = 0; x < srcWidth; x++)
                rotatedData[x * srcHeight + srcHeight - y - 1] = data[x + y * srcWidth];
        }
        // Width and height swap to match the rotated data.
        int tmp = srcWidth;
        srcWidth = srcHeight;
        srcHeight = tmp;

        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, srcWidth, srcHeight);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

       long endTime = System.currentTimeMillis();

        try {
            Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded);
            Bundle bundle = new Bundle();
            // The rendered greyscale crop is the bitmap that decode_succeeded handles; any
            // exception is only printed.
            bundle.putParcelable(CaptureActivityHandler.BITMAP,source.renderCroppedGreyscaleBitmap());
            message.setData(bundle);
            message.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	private void restartPreviewAndDecode() {
	}

}
