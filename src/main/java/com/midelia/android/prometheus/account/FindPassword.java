/*
 * Resets the password in two steps on one layout. The first panel takes an 11-digit mobile number
 * and asks for a code; a status 0 answer hides it and shows the second panel for the 4-digit code
 * and the new password. The password is checked, hashed with Utils.MD5 and sent; on success the
 * activity returns result code 4 with extras type=login and the mobile, then finishes. Requests
 * run on new threads and post back with runOnUiThread. Back on the second panel returns to the
 * first.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.httputil.UrlStrings;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：手机号获取验证码，验证码和新密码重置密码
 */
public class FindPassword extends Activity {
	private String TAG = "FindPassword ";
	private EditText phoneedt, codeedt, psw01, psw02;
	public Context mcontext;
	private String phonenumber;
	public View view;
	private View getcodeview, resetrview;//获取验证码页面，重置密码页面
	private Button getaginbtn;
	private TimeCount time;
	private JSONObject params;
	private String results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.findpswview, null);
		setContentView(view);
		initView(getIntent().getStringExtra("mobile"));
	}

	private void initView(String mobile) {
		getcodeview = view.findViewById(R.id.getcodeview);
		resetrview = view.findViewById(R.id.registerview);
		phoneedt = (EditText) view.findViewById(R.id.teledt);
		phoneedt.setText(mobile);
		codeedt = (EditText) view.findViewById(R.id.codeedt);
		psw01 = (EditText) view.findViewById(R.id.pswedt01);
		psw02 = (EditText) view.findViewById(R.id.pswedt02);
		getaginbtn = (Button) view.findViewById(R.id.getagin);
		// 50000 ms with 1000 ms ticks: the resend button stays locked for about 50 seconds and
		// shows the seconds left.
		time = new TimeCount(50000, 1000);

		((Button) view.findViewById(R.id.backbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
		((Button) view.findViewById(R.id.getcodebtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored before validation, so the resend button reuses whatever number was
				// entered at the last tap here.
				phonenumber = phoneedt.getText().toString();
				// Checks run in order (empty, non-digits, length), so "138abc" gets the digits
				// message and not the length one.
				if (phonenumber.length() == 0) {
					Toast.makeText(mcontext, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else if (!Pattern.matches("[0-9]+", phonenumber)) {
					Toast.makeText(mcontext, "手机号码只能输入数字,请重新输入", Toast.LENGTH_SHORT).show();
				} else if (phonenumber.length() != 11) {
					Toast.makeText(mcontext, R.string.telephone_wrong, Toast.LENGTH_SHORT).show();
				} else {
					getCode(phonenumber);
				}
			}
		});
		getaginbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCode(phonenumber);
			}
		});
		((Button) view.findViewById(R.id.okbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String codestr = codeedt.getText().toString();
				String psw1 = psw01.getText().toString();
				String psw2 = psw02.getText().toString();
				// Rules in order: code of exactly four digits ("12345" and "12a4" fail), password
				// length 6 to 30 inclusive, both entries equal; the first failure is toasted and
				// nothing is sent.
				if (!Pattern.matches("[0-9]{4}", codestr)) {
					Toast.makeText(mcontext, "验证码为4位数字，请重新输入", Toast.LENGTH_SHORT).show();
				} else if (psw1.length() < 6) {
					Toast.makeText(mcontext, "密码长度必须为6位或以上，请重新输入", Toast.LENGTH_SHORT).show();
				} else if (psw1.length() > 30) {
					Toast.makeText(mcontext, "您输入的密码过长，请重新输入", Toast.LENGTH_SHORT).show();
				} else if (!psw1.equals(psw2)) {
					Toast.makeText(mcontext, "两次输入的密码不一致，请您重新输入", Toast.LENGTH_SHORT).show();
				} else {
					resetPsw(phonenumber, codestr, Utils.MD5(psw1));
				}
			}
		});
	}

	/** 向网络获取验证码，oprType 1：找回密码 */
	private void getCode(String mobile) {
		// The countdown starts before the request is made, so resend is locked for the period
		// whatever the answer.
		time.start();
		params = new JSONObject();
		try {
			params.put("mobile", mobile);
			params.put("oprType", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			public void run() {
				// results and params are fields shared with the UI runnable, which reads results
				// after this assignment.
				results = HttpUtil.getContent(mcontext, UrlStrings.getValidateCode, params);
				// A null answer posts nothing, so the user stays on the current panel.
				if (results != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								JSONObject jsonobj = new JSONObject(results);
								// Status 0 moves to the reset panel; any other status toasts the
								// server's respDesc and stays.
								if ("0".equals(jsonobj.getString("status"))) {
									gotoResetview();
								} else {
									Toast.makeText(mcontext, jsonobj.getString("respDesc"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}

	/** 重置密码，成功后带手机号回到登录页面 */
	private void resetPsw(final String mobile, String code, String newpwd) {
		params = new JSONObject();
		try {
			params.put("mobile", mobile);
			params.put("validateCode", code);
			params.put("password", newpwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			public void run() {
				results = HttpUtil.getContent(mcontext, UrlStrings.findpsw, params);
				if (results != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								JSONObject jsonobj = new JSONObject(results);
								Toast.makeText(mcontext, jsonobj.getString("respDesc"), Toast.LENGTH_SHORT).show();
								if ("0".equals(jsonobj.getString("status"))) {
									Intent intent = new Intent();
									intent.putExtra("type", "login");
									intent.putExtra("mobile", mobile);
									setResult(4, intent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back is consumed, and it goes through the same doBack as the
		// on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			doBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doBack() {
		// isShown is true only while the reset panel is visible, so Back there returns to the code
		// panel; from the code panel it closes the screen.
		if (resetrview.isShown()) {
			resetrview.setVisibility(View.GONE);
			getcodeview.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	private void gotoResetview() {
		getcodeview.setVisibility(View.GONE);
		resetrview.setVisibility(View.VISIBLE);
	}

	//计时
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// The timer re-enables resend at the end; each tick disables it, so it stays locked
			// until then.
			getaginbtn.setText("再次获取验证码");
			getaginbtn.setEnabled(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			getaginbtn.setEnabled(false);
			// Whole seconds left, rounded down: 23500 ms shows 23.
			getaginbtn.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}
}
