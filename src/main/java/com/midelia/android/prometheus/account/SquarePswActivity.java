/*
 * Provides a gesture-pattern lock screen in two modes chosen by the intent's "type" extra. In
 * "set" mode the pattern is drawn twice and, if both match, saved with status "1"; in "login" mode
 * a draw is compared with the saved pattern, and a third failure starts a 30-second lockout that
 * disables SquaredPassWord input. The static CheckupPsw takes each drawn pattern as a string and
 * works through static fields (context, tip view, mode, first draw, try count, timer) set in
 * onCreate and onResume, so it depends on a live instance. The pattern and its status are kept in
 * the "imgpsws" SharedPreferences.
 */
package com.midelia.android.prometheus.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

public class SquarePswActivity extends Activity{
	private static final String TAG = "SquarePswActivity";
	/**
	 * The first drawing in set mode; "" means none yet. It is reset on each resume.
	 */
	private static String imgpswfirsttime = "";
	/**
	 * Counts failed login draws; reset on resume and when the lockout ends.
	 */
	private static int trytimes;
	private static String type;// 取值：set ：设置密码，login：登录
	/**
	 * Refers to the most recently created instance, which CheckupPsw finishes on success.
	 */
	private static Context mcontext;
	private Button backbtn;
	private static TextView tiptxt;
	private TextView forgettxt;
	/**
	 * Replaced on every resume after the old timer is cancelled, so a lockout does not survive
	 * leaving and returning.
	 */
	private static TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		View view = LayoutInflater.from(mcontext)
				.inflate(R.layout.squaredview, null);
		setContentView(view);
		
		// Any value other than "set" or "login" makes CheckupPsw do nothing past its length check.
		type = getIntent().getStringExtra("type");
		Log.i(TAG, "----------------onCreate --- type = "+type);
		tiptxt = (TextView) findViewById(R.id.tiptxt);
		backbtn=(Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SquarePswActivity.this.finish();
			}
		});
		forgettxt=(TextView) findViewById(R.id.forgettxt);
		// Forgetting the pattern cancels any lockout, clears the stored pattern with status "0",
		// clears the login status with empty mobile and password, signals Account.UIHandler and
		// closes.
		forgettxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(mcontext,"您可以通过用户名和密码进行登陆",Toast.LENGTH_LONG).show();
				Account.UIHandler.sendEmptyMessage(0);
				time.cancel();
				savaImgPsw(mcontext, "", "0");
				Account.saveLoginStatus(mcontext, "0", "", "");
				SquarePswActivity.this.finish();
			}
		});
		
	}

	@Override
	protected void onResume() {
		String imgpswstatus = getImgPswStatus(mcontext);
		// In login mode with a saved pattern the back button is hidden so the check cannot be
		// skipped; every other case hides the forget link.
		if("1".equals(imgpswstatus)&&"login".equals(type)){
			backbtn.setVisibility(View.INVISIBLE);
		}else if("set".equals(type)&&"1".equals(imgpswstatus)){
			forgettxt.setVisibility(View.INVISIBLE);
		}else{
			forgettxt.setVisibility(View.INVISIBLE);
		}
		imgpswfirsttime = "";
		trytimes = 0;
		SquaredPassWord.enable =true;
		if (time != null) time.cancel();
		// 30-second lockout with one-second ticks.
		time = new TimeCount(30000, 1000);
		
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 登录模式下屏蔽按键
		if(keyCode == event.getKeyCode() && "login".equals(type) ){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Validates one drawn pattern for the current mode and updates the tip text, the stored
	 * pattern or the failure count.
	 */
	@SuppressLint("ResourceAsColor")
	public static void CheckupPsw(String password) {		
		if (password != null) {
			// Patterns shorter than 4 characters are rejected in both modes without changing any
			// state.
			if (password.length() < 4) {
				tiptxt.setText("至少连接4个点，请重试");
				tiptxt.setSelected(true);
			} else {// 四个点及以上的输入，看在于上一次输入是否相同
				String imgpswstatus = getImgPswStatus(mcontext);
				String imgpsw = getImgPsw(mcontext);
				if("set".equals(type)){
					// The first valid draw is stored and the second is compared with it. For
					// example, "1235" then "1235" saves the pattern, while "1235" then "1236"
					// clears the first draw so the next one starts over.
					if (imgpswfirsttime.length() >= 4) {
						if (imgpswfirsttime.equals(password)) {
							Toast.makeText(mcontext, "手势密码设置成功", Toast.LENGTH_SHORT).show();
							Account.imgpswpassed =true;
							savaImgPsw(mcontext,password,"1");
							((Activity)mcontext).finish();
						} else {// 如果两次不一样
							tiptxt.setText("两次不一致，请重试");
							tiptxt.setSelected(true);
							imgpswfirsttime="";
						}
					} else {
						imgpswfirsttime = password;
						tiptxt.setText("请再绘制一遍");
						tiptxt.setSelected(false);
					}
				}else if("login".equals(type)){
					// A stored "" can never match here because the drawn string has at least 4
					// characters.
					if (imgpsw.equals(password)) {
						Account.imgpswpassed =true;
						((Activity)mcontext).finish();
					} else {// 手势密码错误
						// Failures 1 and 2 show the retry tip; the third starts the lockout, and
						// the count stays at 3 or more until onFinish resets it.
						trytimes++;
						if (trytimes >= 3) {
							time.start();
						} else {
							tiptxt.setText("很抱歉，请重试");
							tiptxt.setSelected(true);
						}
					}
				}
			}
		}
	}

	//计时
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Ends the lockout by clearing the count and re-enabling pattern input.
			trytimes = 0;
			SquaredPassWord.enable =true;
			tiptxt.setText("绘制解锁密码");
			tiptxt.setSelected(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Keeps pattern input disabled and shows the seconds left on every tick.
			SquaredPassWord.enable =false;
			tiptxt.setText("您已输错3次，请" + millisUntilFinished / 1000
					+ "秒后重试");
			tiptxt.setSelected(true);
		}
	}
		
		
		/**
		 * Writes the pattern and its status ("1" when set, "0" when cleared) together with commit,
		 * which writes synchronously; the key "ingpswstatus" must stay identical to the one
		 * getImgPswStatus reads.
		 */
		public static void savaImgPsw(Context context,String psw,String ingpswstatus) {
			// 保存图像密码
			SharedPreferences sharepre = context.getSharedPreferences(
					"imgpsws", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharepre.edit();
			editor.putString("imgpsw", psw);
			editor.putString("ingpswstatus", ingpswstatus);
			editor.commit();
		}
		// 获取图像密码
		public static String getImgPsw(Context context) {
			// Returns "" when no pattern has been saved.
			String imgpsw = context.getSharedPreferences("imgpsws",
					android.app.Activity.MODE_PRIVATE).getString("imgpsw", "");
			return imgpsw;
		}
		// 获取图像密码状态
		public static String getImgPswStatus(Context context) {
			// Returns "" when nothing is stored; callers treat only "1" as a saved pattern.
			String imgpswstatus = context.getSharedPreferences("imgpsws",
					android.app.Activity.MODE_PRIVATE).getString("ingpswstatus", "");
			return imgpswstatus;
		}
}
