/*
 * Opens the side menu on click, choosing its mode from the stored login flag at the moment of the
 * click.
 */
package com.midelia.android.prometheus;

import android.content.Context;
import android.view.View;

import com.midelia.android.prometheus.account.Account;

public class onMenuClickListener implements View.OnClickListener {
	private static final String TAG = "onMenuClickListener";
	private Context mcontext;
	private String type;
	
	public onMenuClickListener(Context context){
		mcontext = context;
		type = null;
	}
	
	/***
	 * type:
	 *  login 打开未登录页面
	 */
	public onMenuClickListener(Context context, String functionstr){
		mcontext = context;
		type = functionstr;
	}
	
	@Override
	public void onClick(View v) {
		// Any type passed to the constructor is overwritten here: "1" gives null (the full menu),
		// anything else gives "login", and a missing flag defaults to "0". A new MenuDialog is
		// built on every click.
		String loginstatus = Account.getSharedPreOfLogin(mcontext).getString("logged", "0");
		if ("1".equals(loginstatus)) {
			type = null;	
		}else{
			type = "login";
		}
		MenuDialog menudialog = new MenuDialog(mcontext, type);
		menudialog.show();
	}

}
