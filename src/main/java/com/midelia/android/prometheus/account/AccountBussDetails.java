/*
 * Shows the details of one business record passed as a JSON string in the "busslist" intent extra.
 * initView binds eleven TextViews from txtid and fills each from a fixed JSON key in the same
 * order. Money amounts are cut to two decimals and 21-character dates lose their last two
 * characters. The back button closes the screen.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBussDetails extends Activity{
	private String TAG = "FindPassword ";
	private EditText phoneedt,codeedt,psw01,psw02;
	public Context mcontext;
	private String phonenumber,bussliststr;
	public View view;
	private View getcodeview,resetrview;
	private JSONObject params,jsonobj;
	/**
	 * Parallel to texts: txtid[i] fills texts[i], so both arrays must stay 11 long and in the same
	 * order as the setText calls.
	 */
	private int[] txtid = {R.id.details01,R.id.details02,R.id.details03,R.id.details04,R.id.details05,R.id.details06,R.id.details07,R.id.details08,R.id.details09,R.id.details10,R.id.details11};
	private TextView[] texts = new TextView[11];
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.accountinfo_details, null);
		setContentView(view);
		bussliststr = getIntent().getStringExtra("busslist");
		initView();
	}
	private void initView() {
		for (int i = 0; i < txtid.length; i++) {
			texts[i] = (TextView) view.findViewById(txtid[i]);
		}
		try {
			// A missing or empty extra leaves jsonobj null, so every field keeps its layout text.
			if (bussliststr!=null&&bussliststr.length()>0) {
				jsonobj = new JSONObject(bussliststr);
			}
			if (jsonobj!=null) {
				// A missing key throws JSONException and stops filling at that field; fields
				// already set keep their values, and the back button is still wired after the
				// catch.
				texts[0].setText(jsonobj.getString("lendingNo"));
				texts[1].setText(jsonobj.getString("pattern"));
				texts[2].setText(getFormatDouble(jsonobj.getString("investAmt")));
				texts[3].setText(jsonobj.getString("contractNo"));
				texts[4].setText(jsonobj.getString("status"));
				texts[5].setText(getFormatDate(jsonobj.getString("startDate")));
				texts[6].setText(getFormatDate(jsonobj.getString("endDate")));
				texts[7].setText(jsonobj.getString("billDate"));
				texts[8].setText(getFormatDouble(jsonobj.getString("loanValue")));
				texts[9].setText(jsonobj.getString("managementFeeDiscount"));
				texts[10].setText(jsonobj.getString("managementFeeRate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Button backbtn = (Button) view.findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private String getFormatDate(String date){
		// A 21-character value loses its last two characters; values of any other length are
		// returned unchanged.
		if (date!=null&&date.length()==21) {
			date = date.substring(0, date.length()-2);
		}
		return date;
	}
	/** 
	 * JAVA中数字显示格式问题 
	 * 保留两位小数
	 *  
	 */  
	public static String getFormatDouble(String doub) {
		String str = doub;
		String[] strs = doub.split("\\.");
		if (strs.length == 2) {
			if (strs[1].length() >= 2) {
				str = strs[0]+"."+strs[1].subSequence(0, 2);
			}else if(strs[1].length() == 1){
				str = strs[0]+"."+strs[1]+"0";
			}
		}else if(strs.length < 2){
			str = str + ".00";
		}
		return str;
	}
	/** 
	 * 科学计数法表示的数字化成百分数
	 *  
	 */  
	private String getFormatRate(String scientificnotation) {
		// Goes through BigDecimal so exponent forms parse to plain decimals: "5E-1" becomes 0.5,
		// times 100 gives "50.0%"; zero or negative rates give "0".
		BigDecimal db = new BigDecimal(scientificnotation);
		Double dou = Double.parseDouble(db.toPlainString())*100;
		return dou > 0?dou+"%":"0";
	}
}
