/*
 * Runs a phone-number registration screen with three panes in one layout (code request,
 * registration form, user agreement), showing one at a time by switching their visibility. Ticking
 * the agreement toggle enables the code button, which checks the phone number, starts a 50-second
 * resend countdown and posts to account/getValidateCode on a background thread; a "0" status moves
 * to the registration pane. The register button checks the code and passwords, posts an MD5 hash
 * of the password to account/register, and on success returns result code 4 to the caller and
 * finishes. Both requests share the params and results fields, and both the resend and register
 * actions reuse the number stored by the last code-button click.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.httputil.HttpUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	private TextView registtitle;//各页面标题
	private View getcodeview;//获取验证码页面
	private View registerview;//注册信息页面
	private View agreementview;//协议页面
	private EditText phoneedt;
	private Button getcodebtn;//获取验证码
	private EditText codeedt;
	private EditText psw01;
	private EditText psw02;
	private ImageView agreebtn;
	private Button getaginbtn;//重新获取验证码的
	/**
	 * Assigned on every code-button click before validation, then read by the resend button and by
	 * the register action instead of re-reading the field.
	 */
	private String phonenumber;
	
	public View view;
	public Context mcontext;
	private String TAG = "Register ";

	/**
	 * Drives the resend button's label and clickability; it is cancelled in onDestroy.
	 */
	private TimeCount time;
	/**
	 * Rebuilt by each request before its thread starts, so getCode and register overwrite each
	 * other's body and response text.
	 */
	private JSONObject params;
	private String results;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(
				R.layout.registerview, null);
		setContentView(view);
		String mobile = getIntent().getStringExtra("mobile");
		initView(mobile);
	}

	private void initView(String mobile) {
		registtitle=(TextView) findViewById(R.id.registtitle);
		//获取Page
		getcodeview = findViewById(R.id.getcodeview);
		agreementview = findViewById(R.id.agreementview);
		registerview=findViewById(R.id.registerview);
		// 后退按钮
		Button backbtn= (Button) view.findViewById(R.id.backbtn);
		
		// 手机号输入框
		phoneedt = (EditText) findViewById(R.id.teledt);
		phoneedt.setText(mobile);
		//获取验证码的按钮
		getcodebtn= (Button) view.findViewById(R.id.getcodebtn);
		//验证码控件
		codeedt =(EditText) findViewById(R.id.codeedt);
		//重新获取验证码的按钮
		getaginbtn=(Button) findViewById(R.id.getagin);
		
		// 密码输入框
		psw01 =(EditText) findViewById(R.id.pswedt01);
		psw02 =(EditText) findViewById(R.id.pswedt02);
		// 注册按钮
		Button registerbtn= (Button) view.findViewById(R.id.registerbtn);
		
		//创建一个时间对象
		time = new TimeCount(50000, 1000);
		backbtn.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	Register.this.doBack();
            }
        });
		// The code button starts disabled and is enabled only while the agreement toggle is
		// selected.
		getcodebtn.setEnabled(false);
		
		agreebtn=(ImageView) findViewById(R.id.agreebtn);
		TextView txt=(TextView) findViewById(R.id.agreetxt);
		
		agreebtn.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	// Selection and the code button's enabled state are flipped together, so the
            	// button is enabled exactly when the toggle is selected.
            	if(agreebtn.isSelected()){
            		agreebtn.setSelected(false);
            		getcodebtn.setEnabled(false);
            	}else{
            		agreebtn.setSelected(true);
            		getcodebtn.setEnabled(true);
            	}
            }
        });
		
		txt.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	Register.this.gotoAgreementView();
            }
        });
		
		getcodebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phonenumber=phoneedt.getText().toString();
				if(phonenumber==null||phonenumber.length()==0){
					Toast.makeText(mcontext, "请输入手机号码", Toast.LENGTH_SHORT).show();
				}else{
					// Checks run in order: empty, digits only, exactly 11 characters. For example,
					// "1380013800" passes the digit check but fails on length 10.
					if(!Pattern.matches("[0-9]+", phonenumber)){
						Toast.makeText(mcontext, "手机号码只能输入数字,请重新输入", Toast.LENGTH_SHORT).show();
					}else{
						if(phonenumber.length()!=11){
							Toast.makeText(mcontext,R.string.telephone_wrong, Toast.LENGTH_SHORT).show();
						}else{
							// The countdown starts before the request is sent, so it runs whatever
							// the server answers.
							time.start();
							getCode(phonenumber);
						}
					}
				}
			}
		});
		
		getaginbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resends to the number stored at the last code-button click, even if the phone
				// field has been edited since.
				time.start();
				getCode(phonenumber);
			}
		});
		
		registerbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String codestr = codeedt.getText().toString();
				String psw1 =psw01.getText().toString();
				String psw2 =psw02.getText().toString();
				
				// The first failing check shows its toast and stops. For example, code "12a4"
				// fails the digit check, "123" fails the 4-digit check, and password "abc12" is
				// rejected as shorter than 6.
				if(codestr==null||codestr.length()==0){
					Toast.makeText(mcontext, "验证码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					if(!Pattern.matches("[0-9]+", codestr)){
						Toast.makeText(mcontext, "验证码为数字", Toast.LENGTH_SHORT).show();
					}else{
						if(codestr.length()!=4){
							Toast.makeText(mcontext, "验证码为4位数字，请重新输入", Toast.LENGTH_SHORT).show();
						}else{
							if(psw1==null||psw1.length()==0){
								Toast.makeText(mcontext, "密码不能为空", Toast.LENGTH_SHORT).show();
							}else{
								if(psw1.length()<6){
									Toast.makeText(mcontext, "密码长度必须为6位或以上，请重新输入", Toast.LENGTH_SHORT).show();
								}else{
									if(psw1.length()>30){
										Toast.makeText(mcontext, "您输入的密码过长，请重新输入", Toast.LENGTH_SHORT).show();
									}else{
										if(psw2==null||psw2.length()==0){
											Toast.makeText(mcontext, "确认密码不能为空", Toast.LENGTH_SHORT).show();
										}else{
											if(!psw1.equals(psw2)){
												Toast.makeText(mcontext, "两次输入的密码不一致，请您重新输入", Toast.LENGTH_SHORT).show();
											}else{
												// psw2 equals psw1 at this point, so either could be
												// hashed; only the MD5 hash is sent.
												register(codestr,phonenumber,Utils.MD5(psw2));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});
	}
	
	//向网络获取验证码
	public void getCode(final String phonenumber){
		// Request body: the mobile number and oprType "0".
		params = new JSONObject();
	    try {
	       params.put("mobile", phonenumber);		      
	       params.put("oprType", "0");		       
	    } catch(Exception e) {
	       e.printStackTrace();
	    }
	    // The network call runs off the UI thread, and any view change is posted back with
	    // runOnUiThread.
	    new Thread(new Runnable() {
  		  public void run(){
  			results = HttpUtil.getContent(mcontext, "account/getValidateCode", params);
  			// A null response does nothing: no toast and no pane change.
  			if (results != null) {
				((Activity)mcontext).runOnUiThread(new Runnable() {
					public void run() {
						JSONObject jsonobj = null;
						try {
							// Status "0" opens the registration pane and any other status shows
							// the server's respDesc; a missing key throws JSONException, which is
							// only printed.
							jsonobj = new JSONObject(results);
							String status = jsonobj.getString("status");
							String respDesc = jsonobj.getString("respDesc");
							if("0".equals(status)){
								Register.this.gotoRegisterview();
							}else{
								Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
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
		
	/**响应手机按钮**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go through doBack so they step between panes, and returning true stops the
		// default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			doBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick/onFinish calls touching the retry button after the
		// activity is destroyed.
		time.cancel();
		super.onDestroy();
	}
	
	//后退
	private void doBack(){
		// From the code pane the activity closes; from the registration or agreement pane it
		// returns to the code pane.
		if(getcodeview.isShown()){
			finish();
		}else if(registerview.isShown()){
			this.gotoGetcodeview();
		}else if(agreementview.isShown()){
			this.gotoGetcodeview();
		}
	}
	//跳到注册信息页面
	private void gotoRegisterview(){
		// Each goto method makes exactly one of the three panes visible, which doBack relies on
		// when it tests isShown.
		getcodeview.setVisibility(View.GONE);
		registerview.setVisibility(View.VISIBLE);
		agreementview.setVisibility(View.GONE);
		registtitle.setText(R.string.regist);
	}
	//跳到获取验证码页面
	private void gotoGetcodeview(){
		registerview.setVisibility(View.GONE);
		getcodeview.setVisibility(View.VISIBLE);
		agreementview.setVisibility(View.GONE);
		registtitle.setText(R.string.regist);
	}
	//协议页面
	private void gotoAgreementView(){
		registerview.setVisibility(View.GONE);
		getcodeview.setVisibility(View.GONE);
		agreementview.setVisibility(View.VISIBLE);
		registtitle.setText(R.string.agreement01);
	}
	
	// 注册
	public void register(final String validateCode,final String mobile,final String password){
		// Logs the code and mobile but not the password.
		Log.i(TAG, "------validateCode="+validateCode+"----mobile="+mobile);
		params = new JSONObject();
        try {
            params.put("validateCode", validateCode);
            params.put("mobile", mobile);		
            params.put("password", password);			 
        } catch(Exception e) {
           e.printStackTrace();
        }
        new Thread(new Runnable() {
    		  public void run(){
    			  results = HttpUtil.getContent(mcontext, "account/register", params);
    			  if (results != null) {
    				  ((Activity)mcontext).runOnUiThread(new Runnable() {
    					  public void run() {
    						  JSONObject jsonobj = null;
    						  try {
    							  jsonobj = new JSONObject(results);
    							  String status = jsonobj.getString("status");
    							  String respDesc = jsonobj.getString("respDesc");
    							  if ("0".equals(status)) {
    								  Intent intent =new Intent();
    								  intent.putExtra("type", "registedsucceed");
    								  intent.putExtra("mobile", mobile);
    								  intent.putExtra("password", password);
    								  // The caller receives result code 4 with type
    								  // "registedsucceed", the mobile and the MD5 hash, because
    								  // register is always given a hashed password.
    								  Register.this.setResult(4, intent);
    								  finish();
    							  }else{
    								  Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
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
	
	//计时
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the resend button once the countdown ends.
			getaginbtn.setText("再次获取验证码");
			getaginbtn.setClickable(true);
			getaginbtn.setBackgroundResource(R.drawable.button_green);
		}
		@Override
		public void onTick(long millisUntilFinished){// 计时过程显示
			// Keeps the resend button unclickable and shows the seconds remaining on every tick.
			getaginbtn.setClickable(false);
			getaginbtn.setText(millisUntilFinished /1000+ "秒后可重新发送");
			getaginbtn.setBackgroundResource(R.drawable.button_green_light);
		}
	}
}
