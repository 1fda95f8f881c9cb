/*
 * Builds a read-only view for the bound identity, showing name, ID card number and phone one per
 * line, inflated with the constructor's context.
 */
package com.midelia.android.prometheus.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.midelia.android.prometheus.R;

/**
 * 身份证绑定信息界面
 */
public class BindAuthor {
	private Context mcontext;

	public BindAuthor(Context context) {
		mcontext = context;
	}

	/**
	 * Values are joined as given, so a null argument shows as the text "null".
	 */
	public View getView(String phone, String name, String idcardno) {
		View view = LayoutInflater.from(mcontext).inflate(R.layout.bindauthor, null);
		((TextView) view.findViewById(R.id.authorinfo)).setText(
				"姓名：" + name + "\n身份证号：" + idcardno + "\n手机号码：" + phone);
		return view;
	}
}
