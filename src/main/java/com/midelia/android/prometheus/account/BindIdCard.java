/*
 * Screen for binding an ID card to the logged-in mobile number. The number can be typed, or filled
 * in by the scanning screen, which also returns paths to two pictures. When both paths are
 * present, submit uploads the pictures on a background thread and only then calls bindIDCard on
 * the UI thread. mcontext, mobile and idcardno are static so the static handler can toast, refresh
 * the account and finish with the values of the current submit.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.identify.MipcaActivityCapture;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定身份证：姓名、身份证号（手输或扫描）和登录的手机号经 Nobusiness.bindIDCard 提交，
 * 扫描所得的姓名和号码图片先经 HttpUtil.uplodePicture 上传。绑定成功后账户页重新查询业务。
 */
public class BindIdCard extends Activity {
	private static String TAG = "BindIdCard";
	/**
	 * Holds the most recently created instance; the handler toasts through it and casts it to
	 * Activity to finish it.
	 */
	private static Context mcontext;
	private static String mobile, idcardno;
	private View view;
	private EditText nameedt, numberedt;
	private String namepicpath, numberpicpath;
	private Nobusiness mNobusiness;

	/**
	 * Message 1 carries account/idCardBind's answer (null when HttpUtil has already told of a
	 * failure). On success the account view asks for the business again and this screen closes.
	 */
	public static Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Other message codes, and failures that arrive with a null obj, are ignored and leave
			// the screen open.
			if (msg.what == 1 && msg.obj != null) {
				try {
					JSONObject jsonobj = new JSONObject((String) msg.obj);
					Toast.makeText(mcontext, jsonobj.getString("respDesc"), Toast.LENGTH_SHORT).show();
					if ("0".equals(jsonobj.getString("status"))) {
						Account.ifBindIDCard(mobile, idcardno);
						((Activity) mcontext).finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.takepic, null);
		setContentView(view);
		// Empty string when no login mobile is stored.
		mobile = Account.getSharedPreOfLogin(mcontext).getString("mobileno", "");
		mNobusiness = new Nobusiness(mcontext, null);
		initView();
	}

	private void initView() {
		nameedt = (EditText) view.findViewById(R.id.nameedt);
		numberedt = (EditText) view.findViewById(R.id.numberedt);
		((TextView) view.findViewById(R.id.phonetxt)).setText(mobile);
		((Button) view.findViewById(R.id.backbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) view.findViewById(R.id.takepic)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 识别数据和图片都在SD卡上
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(mcontext, "未检测到SD卡，该功能暂不可用！", Toast.LENGTH_LONG).show();
				} else {
					// Request code 1 is the one onActivityResult checks for.
					startActivityForResult(new Intent(mcontext, MipcaActivityCapture.class), 1);
				}
			}
		});
		((Button) view.findViewById(R.id.submitbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String name = nameedt.getText().toString().trim();
				// Written to the static field the handler later passes to Account.ifBindIDCard;
				// letters are sent in upper case, so a trailing x becomes X.
				idcardno = numberedt.getText().toString().trim().toUpperCase();
				// Without both picture paths, whether the number was typed or the scan returned
				// fewer paths, the binding is sent at once.
				if (namepicpath == null || numberpicpath == null) {
					mNobusiness.bindIDCard(name, idcardno, mobile);
					return;
				}
				// Scanned: the pictures go up first, then the binding.
				new Thread(new Runnable() {
					public void run() {
						// Runs off the UI thread because it does network I/O; its result is only
						// logged, and the binding is sent whatever it returns.
						Map<String, String> files = HttpUtil.uplodePicture(namepicpath, numberpicpath);
						Log.i(TAG, "------uplodePicture=" + files);
						runOnUiThread(new Runnable() {
							public void run() {
								mNobusiness.bindIDCard(name, idcardno, mobile);
							}
						});
					}
				}).start();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or missing data leaves the fields and any earlier picture paths
		// unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			numberedt.setText(data.getStringExtra("idcardno"));
			namepicpath = data.getStringExtra("namepic");
			numberpicpath = data.getStringExtra("numberpic");
			// Previews appear only when both paths came back; the paths are stored either way, so
			// a single path still leads to a direct bind on submit.
			if (namepicpath != null && numberpicpath != null) {
				((ImageView) view.findViewById(R.id.img01)).setImageBitmap(BitmapFactory.decodeFile(namepicpath));
				((ImageView) view.findViewById(R.id.img02)).setImageBitmap(BitmapFactory.decodeFile(numberpicpath));
			}
		}
	}
}
