/*
 * Shows a QR code for the customer passed in by the caller. onCreate registers the activity with
 * SysApplication, sets the layout and finds the views, then builds the content from the idcardno
 * extra and renders it. initContentView must run before createQRCode, because createQRCode writes
 * into qrCode.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.zxing.decoding.EncodingHandler;

/**
 * 二维码界面
 * 
 */
public class QrCodeActivity extends Activity {

	private String TAG = "QrCodeActivity";

	private Button backBtn;
	private ImageView qrCode;
	
	/**
	 * This initial value is overwritten in onCreate before createQRCode reads it.
	 */
	private String contentString = "这是用来测试二维码生成的";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.qrcode_view);
		initContentView();		
		
		contentString = getIntent().getStringExtra("idcardno");
		// An ID of 110101 becomes CUSTOMER110101; a missing extra is null and gives CUSTOMERnull.
		contentString = "CUSTOMER" + contentString;
		Log.i(TAG, "----------------contentString= " + contentString);
		
		createQRCode();
	}

	/**
	 * 初始化控件
	 */
	public void initContentView() {

		backBtn = (Button) findViewById(R.id.backbtn);
		qrCode = (ImageView) findViewById(R.id.iv_qr_image);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QrCodeActivity.this.finish();
			}
		});

	}
	
	public void createQRCode(){		
		
		try {			
			// 400 is passed as the size argument; on WriterException the image view keeps what the
			// layout set.
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, 400);
			qrCode.setImageBitmap(qrCodeBitmap);			
		} catch (WriterException e) {			
			e.printStackTrace();
		}	
	}
}
