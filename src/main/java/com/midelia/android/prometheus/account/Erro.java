/*
 * Builds a standalone error screen: the constructor inflates the layout and wires its two buttons,
 * and callers then take the finished view from getView to place it inside their own screen.
 */
package com.midelia.android.prometheus.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.onMenuClickListener;

/**
 * 请求出错界面
 */
public class Erro {	
	
	private String TAG = "Erro";
	
	private View view;
	private Context mcontext;
	/**入驻中介客服电话*/
	public static final String servicehpone= "400-000-0000";
	
	
	public Erro (Context context){
		this.mcontext  =context;
		initView();
	}
	/**
	 * 初始化控件
	 */
	private void initView(){
		
		// The layout is inflated with a null parent, so its root has no container until the caller
		// adds it; the cast requires that root to be a LinearLayout.
		view = (LinearLayout)((LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.accout_error, null);

    	Button	menubtn = (Button) view.findViewById(R.id.menubtn);	
		menubtn.setOnClickListener(new onMenuClickListener(mcontext));  
		
		Button	callbtn = (Button) view.findViewById(R.id.callbtn);	
		callbtn.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// Tapping the call button passes the fixed service number to Utils.showCallDialog.
				Utils.showCallDialog(mcontext, servicehpone);
			}
		});
	}
	
	/**
	 * 获取view
	 */
	public View getView(){
		
		return view;
	}
}
