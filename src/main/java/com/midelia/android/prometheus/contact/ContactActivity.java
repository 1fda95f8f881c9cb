/*
 * Shows the contact screen: onCreate turns off the window title, inflates R.layout.contact with no
 * parent, sets it as the content view and passes the activity to SysApplication's addActivity. The
 * list, adapter, button and context fields are declared for the screen, but only view and mcontext
 * are set here.
 */
package com.midelia.android.prometheus.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.branch.BranchListDataItem;
import com.midelia.android.prometheus.branch.MoneyBranchListAdapter;

import java.util.List;

public class ContactActivity extends Activity {
	private static String TAG = "BranchListActivity ";

	public List<BranchListDataItem> branchListData;

	public ListView branchListview;

	public MoneyBranchListAdapter branchListAdapter = null;// 小额网点列表

	public Button moneyBranchBtn;
	public Button creditBranchBtn;
	public Button backBtn;

	public View view;

	public Context mcontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		// Comes after requestWindowFeature, which Android accepts only before any content view is
		// set.
		view = LayoutInflater.from(mcontext).inflate(R.layout.contact, null);
		setContentView(view);
		
		
	}

	 

}
