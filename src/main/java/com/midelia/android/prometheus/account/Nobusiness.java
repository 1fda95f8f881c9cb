/*
 * Builds the account-opening screen and sends identity binding requests. The constructor stores
 * the ID card number and inflates the view; its buttons open Apply, or QrCodeActivity with that
 * number passed as the idcardno extra. bindIDCard checks the name, ID card code and mobile in turn
 * and stops with a toast at the first failure. It then posts the three fields to
 * account/idCardBind on a background thread. The result goes to BindIdCard's handler, not back to
 * this class.
 */
package com.midelia.android.prometheus.account;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.financial.Apply;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.onMenuClickListener;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 开通账户
 */
public class Nobusiness {
	private String TAG = "Nobusiness";
	
	private View view;
	private Context mcontext;	
	
	/**
	 * Kept from the constructor only to pass to QrCodeActivity when the check button is tapped.
	 */
	private String idcardno;
	
	/**
	 * Shared with the worker thread started in bindIDCard, which reads it only when it runs.
	 */
	private JSONObject params;		
	
	public Nobusiness (Context context,String no){
		this.mcontext  =context;
		this.idcardno = no;
		initView();
	}
	/**
	 * 初始化控件
	 */
	private void initView(){		
		
		view = (LinearLayout)((LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.accout_nobusiness, null);

    	Button	menubtn = (Button) view.findViewById(R.id.menubtn);	
		menubtn.setOnClickListener(new onMenuClickListener(mcontext));   	
			
		Button	applybtn = (Button) view.findViewById(R.id.applybtn);
		Button checkbtn = (Button)view.findViewById(R.id.checkbtn);

		
		applybtn.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {						
				Intent intent=new Intent();        
	        	intent.setClass(mcontext, Apply.class);     
	        	mcontext.startActivity(intent); 
			}
		});
		
		checkbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(mcontext, QrCodeActivity.class);
				// QrCodeActivity reads this key to build its QR content.
				intent.putExtra("idcardno", idcardno);
				mcontext.startActivity(intent);
			}
		});
	}
	
	/***
	 * 绑定身份证信息
	 */
	public void bindIDCard(String name,String idCardCode,String mobile) {
		// Null and empty names get the same toast, and the method returns before any request is
		// built.
		if(name == null || (name != null && name.length() == 0)){
			Toast.makeText(mcontext, "姓名不能为空", Toast.LENGTH_SHORT).show();
			return ;
		}else{
			// Accepts one or more characters, all in the CJK range U+4E00 to U+9FA5, so a name
			// with a space or a Latin letter, such as 张 San, is rejected.
			String regex = "^[\u4e00-\u9fa5]+$";	
		    if(!Pattern.matches(regex, name)){
		    	Toast.makeText(mcontext, "姓名只能为汉字", Toast.LENGTH_SHORT).show();
		    	return;
	       }
		}
		
		// For the ID card code and the mobile, only presence is checked; no format is tested here.
		if(idCardCode == null || (idCardCode != null && idCardCode.length() == 0)){
			Toast.makeText(mcontext, "身份证号不能为空", Toast.LENGTH_SHORT).show();
			return ;
		}
		if(mobile == null || (mobile != null && mobile.length() == 0)){
			Toast.makeText(mcontext, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return ;
		}		
		
		Log.i(TAG, "------name="+ name+"----idCardCode="+idCardCode+"-----mobile="+mobile);
		
		params = new JSONObject();  
        try {
			params.put("name", name);
			params.put("idCardCode", idCardCode);
			params.put("mobile", mobile);
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		// The request runs off the UI thread because network calls on the main thread are not
		// allowed; its answer goes to BindIdCard.UIHandler (message 1).
		Thread thread =new Thread(new Runnable() {			
			public void run() {			
				BindIdCard.UIHandler.obtainMessage(1, HttpUtil.getContent(mcontext, "account/idCardBind", params)).sendToTarget();			
			}
		});
		thread.start();	
		
	}
	
	/**
	 * 获取view
	 */
	public View getView(){
		
		return view;
	}
}
