/*
 * Runs the login screen and routes a signed-in user to a business, error or login screen. Its
 * state is kept in static fields so that static helpers and the shared UIHandler can swap the
 * activity's content view from any callback. login and ifBindIDCard each post a JSON request on a
 * background thread and parse the reply on the UI thread. A successful login saves the
 * "loginstatus" preferences, starts IM and the socket, then queries business records; the result
 * code becomes a UIHandler message that picks the next screen.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.httputil.WebSocket;
import com.midelia.android.prometheus.im.ActivitySupport;
import com.midelia.android.prometheus.im.ChatUtils;
import com.midelia.android.prometheus.onMenuClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends ActivitySupport{
	private static String TAG = "Account ";
	/**
	 * Static so the static login, refresh and navigation helpers can read and reset the form; each
	 * onCreate rebinds them to the newly inflated view.
	 */
	private static EditText phoneedt,loginpswedt;
	public static View view;
	public static Context mcontext;
	public static String mobilenumber;
	/**
	 * Each request overwrites these; the background thread and its UI-thread callback read them
	 * back instead of capturing locals.
	 */
	private static String results,password;
	private static JSONObject params;
	private static String idcardno;
	public static boolean imgpswpassed = false; //判断是否已经输入密码 true 已经输入密码 false没有输入密码
	private static boolean isoncreat = false;  //判断是否onCreate  true是onCreate  false非onCreate
	private static boolean isregistered = false; //判断是否登录 true 已经登录  false没有登录

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before anything else, since every static helper and UIHandler branch casts
		// mcontext to the Activity whose content view it replaces.
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		//初始化变量
		isoncreat = true;
		// Inflated once but not shown here; refreshView and gotoLogin show it later with
		// setContentView, reusing this instance.
		view = LayoutInflater.from(mcontext).inflate(R.layout.loginview, null);
		initView();
		setViewHw();
	}

	/**
	 * Heights are fractions of Constants.displayHeight, and adding 0.5 before the int cast rounds
	 * to nearest: with a height of 1920, the logo gets 576 px (576.5 truncated) and each input row
	 * gets 154 px (153.6 + 0.5 = 154.1).
	 */
	public void setViewHw(){
		RelativeLayout logo = (RelativeLayout) view.findViewById(R.id.logo);
		LinearLayout tele = (LinearLayout) view.findViewById(R.id.tele);
		FrameLayout passwd = (FrameLayout) view.findViewById(R.id.passwd);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((Constants.displayHeight * 0.3f) + 0.5f));
		logo.setLayoutParams(params);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((Constants.displayHeight * 0.08f) + 0.5f));
		tele.setLayoutParams(params1);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((Constants.displayHeight * 0.08f) + 0.5f));
		passwd.setLayoutParams(params2);
	}
	
	@Override
	protected void onResume() {
		// The pattern-password check runs before super.onResume, so the pattern screen can be
		// launched ahead of this screen's resume work.
		showImagPassword();
		super.onResume();
	}
	
	/**刷新视图
	 * 
	 */
	private static void refreshView() {
		// Chooses between the saved session and the blank form using the "logged" flag in the
		// "loginstatus" preferences.
		SharedPreferences mSharedPreferences = Account.getSharedPreOfLogin(mcontext);
		String loginstatus = mSharedPreferences.getString("logged", "0");
		if ("1".equals(loginstatus)) {

			// 登陆成功，需要判断是否绑定身份证
			if (isoncreat) {
				// First refresh after onCreate: login is repeated with the stored password, which
				// is sent exactly as it was saved.
				login(mSharedPreferences.getString("mobileno", ""), mSharedPreferences.getString("password", ""));
			} else {
				// Later refreshes skip the login request and query the business records by mobile
				// number alone.
				ifBindIDCard(mSharedPreferences.getString("mobileno", ""), "");
			}
		}
		else {
			((Activity)mcontext).setContentView(view);
			// Marks the pattern check as passed so showImagPassword will not open the pattern
			// screen over the login form.
			imgpswpassed = true;
			
			//恢复登录状态信息
			String mobile = mSharedPreferences.getString("mobileno", "");
			// The saved number is restored only when it has 11 characters, the same length login
			// accepts; any other value leaves the field empty.
			if(mobile!=null && mobile.length()==11){
				phoneedt.setText(mobile);
				loginpswedt.setText("");
			}
			else{
				phoneedt.setText("");
				loginpswedt.setText("");
			}
			
			
		}
		// Cleared after the first refresh so later refreshes take the ifBindIDCard branch instead
		// of logging in again.
		isoncreat=false;//刷新视图之后，false 表示非onCreat中调用；
		
	};
	
	
	
	private void initView() {
		phoneedt = (EditText) view.findViewById(R.id.teledt);
		loginpswedt = (EditText) view.findViewById(R.id.loginpswedt);
		ImageView helpbtn = (ImageView) view.findViewById(R.id.question_bt);
		Button loginbtn = (Button) view.findViewById(R.id.loginbtn);
		Button registerbtn = (Button) view.findViewById(R.id.registerbtn);
		Button menubtn = (Button) view.findViewById(R.id.menubtn);
		menubtn.setOnClickListener(new onMenuClickListener(mcontext,"login"));
		
		loginbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobilenumber = phoneedt.getText().toString();
				password = loginpswedt.getText().toString();
				// Removes the "password_no_md5" entry before a manual login.
				Account.getSharedPreOfLogin(mcontext).edit().remove("password_no_md5").commit();
				// An empty password is passed unchanged so login shows the "enter password" toast;
				// any other value is sent and later saved as its MD5 hash.
				login(mobilenumber, password.length() == 0 ? password : Utils.MD5(password));
			}
		});
		registerbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both child screens use request code 4; onActivityResult branches on the returned
				// "type" extra, not on the request code.
				Intent intent = new Intent(mcontext, Register.class);
				intent.putExtra("mobile", phoneedt.getText().toString());
				((Activity)mcontext).startActivityForResult(intent, 4);
			}
		});
		helpbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, FindPassword.class);
				intent.putExtra("mobile", phoneedt.getText().toString());
				((Activity)mcontext).startActivityForResult(intent,4);
			}
		});
	}
	
	/**
	 * Checks run in order, and the first failure shows a toast and returns: phone missing, then
	 * phone length other than 11 (a 7-digit entry gets telephone_wrong), then password missing.
	 */
	private static void login(String phone,String psw){
		if (phone == null || phone.length() == 0) {
			Toast.makeText(mcontext, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}else if (phone.length() != 11) {
			Toast.makeText(mcontext, R.string.telephone_wrong, Toast.LENGTH_SHORT).show();
			return;
		}
		if (psw == null || psw.length() == 0) {
			Toast.makeText(mcontext, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Copied into statics so the UI-thread callback can pass them to
		// doWhenLoginSucceedOrRegist.
		mobilenumber = phone;
		password = psw;
		params = new JSONObject();
        try {
			params.put("userName", phone);
			params.put("password", psw);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    new Thread(new Runnable() {
				@Override
				public void run() {
					// The HTTP call runs off the UI thread; when it returns null, nothing happens
					// and no message is shown.
					results = HttpUtil.getContent(mcontext, "account/login", params);
					if (results != null) {
						  ((Activity)mcontext).runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
				                    JSONObject jsonobj;
									try {
										jsonobj = new JSONObject(results);
										String status = jsonobj.getString("status");
										String respDesc = jsonobj.getString("respDesc");
										// Status "0" means success. Any other status shows
										// respDesc, and if the preferences still say logged in
										// (the automatic re-login path), the service-error screen
										// is shown via message 7.
										if ("0".equals(status)) {
											    doWhenLoginSucceedOrRegist(mcontext, mobilenumber, password);
											}else{
												Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
												if ("1".equals(getSharedPreOfLogin(mcontext).getString("logged", "0"))) {
													UIHandler.sendEmptyMessage(7);
												}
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
	/**通过手机号和身份证号查找业务信息
	 * @param mobile
	 * @param idCardCode
	 */
	public static void ifBindIDCard(String mobile, String idCardCode){
		// Looks up the user's business records by mobile; every call in this class passes an empty
		// ID-card string.
		if (mobile == null || mobile.length() == 0) {
			Toast.makeText(mcontext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		params = new JSONObject();
        try {
			params.put("mobile", mobile);
			params.put("idCardNo", idCardCode.toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    new Thread(new Runnable() {
				@Override
				public void run() {
					results = HttpUtil.getContent(mcontext, "credit/queryBusinessByMobileAndIdCardNo", params);
					if (results != null) {
						  ((Activity)mcontext).runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
				                    JSONObject jsonobj;
									try {
										jsonobj = new JSONObject(results);
										String status = jsonobj.getString("status");
										String respDesc = jsonobj.getString("respDesc");
										if ("0".equals(status)) {
											//   获取接口返回值中的managerJID 经纪人JID managerName 经纪人姓名 managerMobile 经纪人手机号码
											try {
												String managerMobile= jsonobj.getString("managerMobile");
												// The manager details are stored as process-wide
												// system properties; if any of the four keys is
												// missing, the rest are skipped but the flow goes
												// on.
												System.setProperty("managerMobile",managerMobile);
												String managerName= jsonobj.getString("managerName");
												System.setProperty("managerName",managerName);
												String managerDep= jsonobj.getString("managerDep");
												System.setProperty("managerDep",managerDep);
												String  managerJID = jsonobj.getString("managerLoginName");
												System.setProperty("managerLoginName",managerJID);
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
											String result = jsonobj.getString("result");
											SharedPreferences.Editor editor = getSharedPreOfLogin(mcontext).edit();
											// Clears any earlier ID-card number first (a null
											// value removes the key), so results 1 and 4 leave no
											// stale number behind.
											editor.putString("idcardno", null);
											editor.commit();
											// Maps the server's result to a screen: 1 to message
											// 8, 3 to 2, 2 to 3, and 4 to 4. Any other result
											// sends no message and the view stays as it is.
											if ("1".equals(result)) {
												//无业务
												UIHandler.sendEmptyMessage(8);
											}else if ("3".equals(result)) {
												//有多笔业务
												idcardno = jsonobj.getString("idCardNo");
												editor.putString("idcardno", idcardno);
												editor.commit();
												UIHandler.sendEmptyMessage(2);
											}else if ("2".equals(result)) {
												//有一笔业务
												idcardno = jsonobj.getString("idCardNo");
												editor.putString("idcardno", idcardno);
												editor.commit();
												UIHandler.sendEmptyMessage(3);
											}else if ("4".equals(result)) {
												//系统异常
												UIHandler.sendEmptyMessage(4);
											}
										}else{
											Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
											// A non-zero status or a malformed reply (next catch)
											// both end on the service-error screen.
											UIHandler.sendEmptyMessage(7);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										UIHandler.sendEmptyMessage(7);
									}
			                    }
						  });
					}
				}
			}).start();
	} 
	/**
	 * Shows the inflated login view again and clears only the password, so the phone number stays
	 * filled in.
	 */
	private static void gotoLogin(){
		((Activity)mcontext).setContentView(view);
		loginpswedt.setText("");
	}
	private BindAuthor mBindAuthor;
	private static void gotoBindAuth(String phonenum,String name,String idcardno){
		((Activity)mcontext).setContentView(new BindAuthor(mcontext).getView(phonenum,name,idcardno));
	}
	
	private Nobusiness mNobusiness;
	private static void gotoNobusiness(){
		((Activity)mcontext).setContentView(new Nobusiness(mcontext, idcardno).getView());
	}
	
	/**
	 * The saved mobile number wins over the in-memory one; type is the message code (8, 2 or 3)
	 * and is passed on to AcountBusiness.
	 */
	private static void gotoAccountBusiness(int type){
		// 我的业务中的手机号码优先用 SP 中保存的
		mobilenumber = getSharedPreOfLogin(mcontext).getString("mobileno", mobilenumber);
		((Activity)mcontext).setContentView(AcountBusiness.getInstance(mcontext, mobilenumber, type).getView());
	}
	
	private static void gotoErro(){
		((Activity)mcontext).setContentView(new Erro(mcontext).getView());
	}
	
	/**
	 * Uses the same layout as gotoServiceerro; only the error image differs.
	 */
	private static void gotoNeterro(){
		View neterroview = LayoutInflater.from(mcontext).inflate(R.layout.net_error, null);
		((Activity)mcontext).setContentView(neterroview);
		((ImageView)neterroview.findViewById(R.id.erroimg)).setBackgroundResource(R.drawable.net_erro);
		Button menubtn = (Button) neterroview.findViewById(R.id.menubtn);
		menubtn.setOnClickListener(new onMenuClickListener(mcontext));
	}
	
	private static void gotoServiceerro(){
		View neterroview = LayoutInflater.from(mcontext).inflate(R.layout.net_error, null);
		((Activity)mcontext).setContentView(neterroview);
		((ImageView)neterroview.findViewById(R.id.erroimg)).setBackgroundResource(R.drawable.net_erro_service);
		Button menubtn = (Button) neterroview.findViewById(R.id.menubtn);
		menubtn.setOnClickListener(new onMenuClickListener(mcontext));
	}
	
	/**
	 * Maps message codes to screens: 0 login form, 2/3/8 business screen, 4 credit error, 5
	 * network error, 6 refreshView, 7 service error. Code 1 does nothing.
	 */
	public static Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==0){
				gotoLogin();
			}
			else if(msg.what==1){
				
			}
			else if(msg.what==8){
				//无业务
				gotoAccountBusiness(msg.what);
			}
			else if(msg.what==2){
				//有多笔业务
				gotoAccountBusiness(msg.what);
			}
			else if(msg.what==3){
				//有一笔业务
				gotoAccountBusiness(msg.what);
			}
			else if(msg.what==4){
				//信贷系统异常
				gotoErro();
			}
			else if(msg.what==5){
				//联网失败
				gotoNeterro();
			}
			else if(msg.what==7){
				//登陆失败
				gotoServiceerro();
			}
			else if(msg.what==6){
				//刷新初始界面
				refreshView();
			}
		}
	};
	/**
	 * Saves the logged-in status first so that later checks of "logged" see it, then starts IM and
	 * the socket, and finally queries business records to choose the next screen.
	 */
	private static void doWhenLoginSucceedOrRegist(Context context, String mobile, String password) {
		saveLoginStatus(context, "1", mobile, password);
        ChatUtils.loginIM(context);
        //连接socket
        WebSocket.connectSocket(context, mobile);
        ifBindIDCard(mobile, "");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns early without calling super when the child finished without an intent.
		if (data == null) {
			return;
		}
		String type = data.getStringExtra("type");
		Log.i(TAG, "--------- <onActivityResult> --type="+type);
	    // A successful registration takes the same path as a successful login, using the mobile
	    // and password returned in the extras.
	    if ("registedsucceed".equals(type)) {
	    	doWhenLoginSucceedOrRegist(mcontext, data.getStringExtra("mobile"), data.getStringExtra("password"));
	    }else if ("login".equals(type)) {
			// The child screen sent the user back to log in: fill in its phone number if one was
			// given and always clear the password.
			String mobile = data.getStringExtra("mobile");
			if(mobile!=null){
				phoneedt.setText(mobile);
			}
			loginpswedt.setText("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 保存登陆状态和手机号码
	 * @param context
	 * @param logged 登陆状态
	 * @param mobileno 手机号码
	 */
	public static void  saveLoginStatus(Context context,String logged,String mobileno,String password){
		// commit writes synchronously, so these values are readable as soon as this returns.
		SharedPreferences.Editor editor = getSharedPreOfLogin(context).edit();
		editor.putString("logged", logged);
		editor.putString("mobileno", mobileno);
		editor.putString("password", password);
		editor.commit();
	}
	/**
	 *  客户端本地存储登陆状态数据库 名称 loginstatus
	 */
	public static SharedPreferences getSharedPreOfLogin(Context context) {
		return context.getSharedPreferences("loginstatus", Context.MODE_PRIVATE);
	}
	private void showImagPassword() {
		String loginstatus = getSharedPreOfLogin(mcontext).getString("logged", "0");
		SquarePswActivity.getImgPsw(mcontext);
		String imgpswstatus = SquarePswActivity.getImgPswStatus(mcontext);
		// Opens the pattern screen only when the user is logged in and the pattern lock is on, and
		// either this is the first resume after onCreate or the pattern has not yet been passed;
		// setting imgpswpassed stops later resumes from opening it again.
		if ("1".equals(loginstatus) && "1".equals(imgpswstatus) && (isoncreat || !imgpswpassed)) {
			//登陆成功并且开启图形密码才弹出图形密码界面
			Intent intent = new Intent(mcontext.getApplicationContext() , SquarePswActivity.class);
			intent.putExtra("type", "login");
			mcontext.startActivity(intent);
			imgpswpassed = true;
		}
	}
	
}
