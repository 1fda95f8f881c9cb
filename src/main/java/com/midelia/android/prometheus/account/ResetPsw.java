/*
 * Changes the logged-in user's password. The submit button checks that the old password is
 * non-empty, that the new one is 6–30 characters and that the confirmation matches. It then reads
 * the mobile number from the stored login data, MD5-hashes both passwords and posts them to
 * account/updatePassword on a background thread. A "0" status saves the new hash as the login
 * status and closes the screen; any other status shows a wrong-old-password toast.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.httputil.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPsw extends Activity {
	private EditText oldpsw;
	private EditText psw01;
	private EditText psw02;
	
	public View view;
	public Context mcontext;
	private String TAG = "ResetPsw ";

	/**
	 * Filled by resetPsw and read by its worker thread and UI callback.
	 */
	private JSONObject params;
	private String results;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(
				R.layout.resetpswview, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		// 后退按钮
		Button backbtn= (Button) view.findViewById(R.id.backbtn);
				
		// 旧密码输入框
		oldpsw =(EditText) findViewById(R.id.pswedt_old);
		
		// 新密码输入框
		psw01 =(EditText) findViewById(R.id.pswedt01);
		psw02 =(EditText) findViewById(R.id.pswedt02);
		// 确定按钮
		Button submitbtn= (Button) view.findViewById(R.id.okbtn);
		
		backbtn.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	ResetPsw.this.finish();
            }
        });
		
		submitbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old password is only checked for being non-empty; the 6–30 length limits
				// apply to the new password alone.
				String oldpswstr = oldpsw.getText().toString();
				String psw1 =psw01.getText().toString();
				String psw2 =psw02.getText().toString();
				
				if(oldpswstr==null||oldpswstr.length()==0){
					Toast.makeText(mcontext, "旧密码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					if(psw1==null||psw1.length()==0){
						Toast.makeText(mcontext, "新密码不能为空", Toast.LENGTH_SHORT).show();
					}else{
						if(psw1.length()<6){
							Toast.makeText(mcontext, "新密码长度必须为6位或以上，请重新输入", Toast.LENGTH_SHORT).show();
						}else{
							if(psw1.length()>30){
								Toast.makeText(mcontext, "您输入的新密码过长，请重新输入", Toast.LENGTH_SHORT).show();
							}else{
								if(psw2==null||psw2.length()==0){
									Toast.makeText(mcontext, "确认密码不能为空", Toast.LENGTH_SHORT).show();
								}else{
									if(!psw1.equals(psw2)){
										Toast.makeText(mcontext, "两次输入的密码不一致，请您重新输入", Toast.LENGTH_SHORT).show();
									}else{
										// Uses the "mobileno" entry from the stored login data, or
										// "" when none is stored.
										String mobile =Account.getSharedPreOfLogin(mcontext).getString("mobileno", "");
										// Both passwords are sent as MD5 hashes, so the old one
										// must hash to what the server holds.
										resetPsw(mobile,Utils.MD5(oldpswstr),Utils.MD5(psw2));
									}
								}
							}
						}
					}
				}
			}
		});
	}
	
	// 修改密码
	public void resetPsw(final String mobile,String oldpwd,final String newpwd){
		params = new JSONObject();
        try {
            params.put("mobile", mobile);
            params.put("oldpwd", oldpwd);		
            params.put("newpwd", newpwd);			 
        } catch(Exception e) {
           e.printStackTrace();
        }
        new Thread(new Runnable(){
    		  public void run(){
    			  results = HttpUtil.getContent(mcontext, "account/updatePassword", params);
    			  // When getContent returns null, no toast is shown and the screen stays open.
    			  if (results != null) {
    				  ((Activity)mcontext).runOnUiThread(new Runnable() {
    					  public void run() {
    						  JSONObject jsonobj = null;
    						  try {
    							  jsonobj = new JSONObject(results);
    							  String status = jsonobj.getString("status");
    							  jsonobj.getString("respDesc");
    							  
    							  if("0".equals(status)){
    								  Toast.makeText(mcontext, "密码修改成功", Toast.LENGTH_SHORT).show();
    								  //保存密码
    								  Account.saveLoginStatus(mcontext,"1",mobile,newpwd);
    								  ResetPsw.this.finish();
    							  }else{
    								  // Any non-"0" status shows the same old-password message,
    								  // whatever the server's actual reason.
    								  Toast.makeText(mcontext, "旧密码输入错误", Toast.LENGTH_SHORT).show();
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
}
