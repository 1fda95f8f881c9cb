/*
 * Builds and drives a full-screen side menu dialog that slides in from the right and offers
 * gesture-password, reset-password, QR code, about and quit actions. It closes on back, on a
 * horizontal swipe or after an action. The dialog, its context, its root view and its close timer
 * are static, so the static cancel() acts on whichever menu was built last. The constructor must
 * run before show(), because it inflates the view, wires every button and builds the dialog.
 * Closing happens in two steps: cancel() or a finished swipe starts a slide-out animation, and
 * TimeCount then closes the dialog once that animation has had time to run.
 */
package com.midelia.android.prometheus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.midelia.android.prometheus.account.AboutSys;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.account.QrCodeActivity;
import com.midelia.android.prometheus.account.ResetPsw;
import com.midelia.android.prometheus.account.SquarePswActivity;
import com.midelia.android.prometheus.httputil.WebSocket;
import com.midelia.android.prometheus.im.ChatUtils;

public class MenuDialog {
	private static final String TAG = "MenuDialog";
	/**
	 * Static so that cancel() and TimeCount act on the most recently built menu; each new
	 * MenuDialog replaces it.
	 */
	private static Dialog mdialog;
	private static Context mcontext;
	private static View mView;
	private static TimeCount time;
	private int screenWidth, screenHigh;
	private String type;
	private String imgpswstatus, imgpswstr;
	private ImageView imgpswbtn;
	private String idcardno;
	/**
	 * Swipe state: lastx is the last touch x, lastlength the total x offset dragged so far, and
	 * lastmove the delta of the last move step.
	 */
	private int lastx, lasty, lastmove = 0, lastlength = 0;
	
	/***
	 * type:
	 *  login 打开未登录页面
	 */
	public MenuDialog(Context context, String functionstr){
		mcontext = context;
		type = functionstr;
		initDialog();
	}
	
	/**
	 * initView must run first, because setContentView and the layout-param edits below need mView.
	 */
	private void initDialog(){
		initView();
		// 600 ms in total leaves room for the 500 ms slide-out to finish before onFinish cancels
		// the dialog; the 100 ms ticks do nothing.
		time = new TimeCount(600, 100);
		mdialog = new Dialog(mcontext, R.style.dialog);
		mdialog.setContentView(mView);
		mdialog.getWindow().setLayout(200, 200);
		mdialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE);
		mdialog.getWindow().setGravity(Gravity.TOP);

		Window window = mdialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		
		// Nothing behind the dialog is dimmed, and the window fills the screen in both directions.
		params.dimAmount = 0.0f;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		
		// Starts one parent width to the right (x fraction 1) and ends at 0, so the menu slides in
		// from the right edge over 500 ms when first drawn.
		TranslateAnimation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);

		tranAnim.setDuration(500);
		mView.setAnimation(tranAnim);
		// The root view's own layout params are set to match the window, so the content fills it
		// too.
		mView.getLayoutParams().width = params.width;
		mView.getLayoutParams().height = params.height;
		window.setAttributes(params);
		
		mdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
					// Only the back key's ACTION_DOWN starts closing and is consumed; its
					// ACTION_UP and every other key return false and get default handling.
					boolean flag = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							cancel();
							flag = true;
						}
					}
					return flag;
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void initView(){
		// The context is cast to Activity, so the constructor needs an Activity context. The
		// button column is set to a fifth of the screen width, so 1080 px gives 216 px.
		screenWidth = ((Activity) mcontext).getWindowManager()
				.getDefaultDisplay().getWidth();
		screenHigh = ((Activity) mcontext).getWindowManager()
				.getDefaultDisplay().getHeight();
		mView = LayoutInflater.from(mcontext).inflate(R.layout.menudialogview,
				null);
		mView.setOnTouchListener(new onDialogTouch());
		View btnview = mView.findViewById(R.id.btnview);
		btnview.getLayoutParams().width = screenWidth/5;
		Button menubtn = (Button) mView.findViewById(R.id.munubtn);
		menubtn.setClickable(false);
		menubtn.setFocusable(false);
		
		// The switch image reflects the stored status, where "1" means on; any other value, null
		// included, shows off.
		imgpswstatus = SquarePswActivity.getImgPswStatus(mcontext);
		imgpswstr = SquarePswActivity.getImgPsw(mcontext);
		imgpswbtn = (ImageView) mView.findViewById(R.id.imgpsw);	
		if("1".equals(imgpswstatus)){
			imgpswbtn.setBackgroundResource(R.drawable.switchon);
		}else{
			imgpswbtn.setBackgroundResource(R.drawable.switchoff);
		}
		imgpswbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The status is re-read from storage on every click, while imgpswstr is the
				// pattern read when the view was built. Turning the switch off keeps the pattern
				// and saves status "0". Turning it on needs a stored pattern of at least 4
				// characters; a null or shorter one opens SquarePswActivity in "set" mode and
				// closes the menu instead.
				imgpswstatus = SquarePswActivity.getImgPswStatus(mcontext);
				if("1".equals(imgpswstatus)){
					v.setBackgroundResource(R.drawable.switchoff);
					SquarePswActivity.savaImgPsw(mcontext, imgpswstr, "0");
					Toast.makeText(mcontext, "手势密码已关闭", Toast.LENGTH_SHORT).show();
				}else{
					if(imgpswstr == null || imgpswstr.length() <4){
						Intent intent = new Intent(mcontext, SquarePswActivity.class);
						intent.putExtra("type", "set");
						mcontext.startActivity(intent);
						cancel();
					}else{
						v.setBackgroundResource(R.drawable.switchon);
						SquarePswActivity.savaImgPsw(mcontext, imgpswstr, "1");
						Toast.makeText(mcontext, "手势密码已打开", Toast.LENGTH_SHORT).show();
						
					}

				}
			}
		});		
		
		LinearLayout setimgpsw = (LinearLayout) mView.findViewById(R.id.setimgpsw);
		setimgpsw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
					Intent intent = new Intent(mcontext, SquarePswActivity.class);
					intent.putExtra("type", "set");
					mcontext.startActivity(intent);
					cancel();			
			}
		});	
		
		ImageView resetpsw = (ImageView) mView.findViewById(R.id.resetpsw);
		resetpsw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent(mcontext, ResetPsw.class);
				mcontext.startActivity(intent);
				cancel();				
			}
		});	
		
		ImageView checkbtn = (ImageView) mView.findViewById(R.id.checkbtn);
		checkbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent();
				intent.setClass(mcontext, QrCodeActivity.class);
				// idcardno is only filled in the logged-in branch below, so in "login" mode this
				// extra is null.
				intent.putExtra("idcardno", idcardno);
				mcontext.startActivity(intent);
				cancel();		
			}
		});	
		
		ImageView aboutbtn = (ImageView) mView.findViewById(R.id.aboutbtn);
		aboutbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent(mcontext, AboutSys.class);
				mcontext.startActivity(intent);
				cancel();
			}
		});	
		
		ImageView closebtn = (ImageView) mView.findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				// Closing the app asks for confirmation first.
				showAlertDialog();
			}
		});	
		
		// In "login" mode the gesture-setup and reset-password entries are hidden. Otherwise the
		// QR button is made visible only when a non-empty idcardno is stored, and keeps its layout
		// visibility when none is.
		if("login".equals(type)){
			setimgpsw.setVisibility(View.GONE);
			resetpsw.setVisibility(View.GONE);

		}else{
			idcardno = Account.getSharedPreOfLogin(mcontext).getString("idcardno", null);
			if(idcardno != null && idcardno.length() > 0){
				checkbtn.setVisibility(View.VISIBLE);
			}	
		}
	}
	
	 /**
	  * One-shot timer: once millisInFuture has elapsed, it cancels the static dialog; ticks are
	  * ignored.
	  */
	 class TimeCount extends CountDownTimer {
			public TimeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				mdialog.cancel();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}

	/**
	 * Does nothing if no dialog has been built.
	 */
	public void show(){
		if (mdialog != null) {
			mdialog.show();
		}
	}

	/**
	 * Static, so other code can close the menu without holding the instance. It slides the view
	 * one parent width to the right over 500 ms, keeps it off-screen after the animation, then
	 * starts the 600 ms timer that cancels the dialog. Before any MenuDialog exists it does
	 * nothing.
	 */
	public static void cancel() {
		if (mdialog != null) {
			TranslateAnimation tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0);

			tranAnim.setDuration(500);
			tranAnim.setFillAfter(true);
			mView.startAnimation(tranAnim);
			time.start();
		}
	}
	
	/**
	 * Lets the user drag the menu sideways and fling it away. ACTION_DOWN records x, and each
	 * ACTION_MOVE animates from the accumulated offset to that offset plus the step: lastx 100,
	 * nowx 130 and lastlength 0 animate from 0 to 30 and leave lastlength at 30. Returns true for
	 * every action except ACTION_UP.
	 */
	class onDialogTouch implements android.view.View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean flag = true;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastx = (int) event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				int nowx = (int) event.getX();
				TranslateAnimation tranAnim = new TranslateAnimation(Animation.ABSOLUTE,
						lastlength, Animation.ABSOLUTE, lastlength + nowx - lastx,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				// fillAfter holds the view at the new offset between move events, because the
				// view's real position never changes.
				tranAnim.setFillAfter(true);
				mView.startAnimation(tranAnim);
				lastlength = lastlength + nowx - lastx;
				lastmove = nowx - lastx;
				lastx = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// On release, the view slides from the dragged offset one parent width away over
				// 300 ms, then the close timer starts.
				TranslateAnimation tranAnim01 = new TranslateAnimation(Animation.ABSOLUTE,
						lastlength, Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0);
				// A net drag to the left (negative total) exits to the left; zero or a drag to the
				// right exits to the right.
				if (lastlength < 0) {
					tranAnim01 = new TranslateAnimation(Animation.ABSOLUTE, lastlength,
							Animation.RELATIVE_TO_PARENT, -1, Animation.ABSOLUTE, 0,
							Animation.ABSOLUTE, 0);
				}
				tranAnim01.setDuration(300);
				tranAnim01.setFillAfter(true);
				mView.startAnimation(tranAnim01);
				time.start();
				flag = false;
				break;
			}
			return flag;
		}
	}
	
	public void showAlertDialog() {
		new AlertDialog.Builder(mcontext).setTitle("提示").setMessage(R.string.confirmquit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						// On yes, a logged-in session (stored "logged" is "1") first calls
						// WebSocket.Socket_exit with the stored mobile number and
						// ChatUtils.exitChat, then exit() runs in every case.
						SharedPreferences mSharedPreferences = Account.getSharedPreOfLogin(mcontext);
						
						String loginstatus = mSharedPreferences.getString("logged", "0");
						if("1".equals(loginstatus)){
							String pnoid = mSharedPreferences.getString("mobileno", "");
							WebSocket.Socket_exit(mcontext, pnoid);
							ChatUtils.exitChat(mcontext);
						}					
						exit(mcontext);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// No just dismisses the confirmation and leaves the menu open.
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Saves a logged-out status with empty values, clears the currentcity system property and then
	 * calls SysApplication's exit; it is static, so it can run without a menu instance.
	 */
	public static void exit(Context mcontext) {
		Account.saveLoginStatus(mcontext, "0", "", "");
		System.setProperty("currentcity", "");
		SysApplication.getInstance().exit();

	}	
}
