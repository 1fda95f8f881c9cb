/*
 * Shows the branch landing screen. onCreate inflates the layout, writes the screen size into
 * shared Constants fields, then binds the views and sizes three images as fractions of that
 * height. The order matters: setContentViewWh reads Constants.displayHeight written by getDisHw
 * and the ImageViews found by initContentView. One button opens BranchTabMainActivity, the menu
 * button gets the shared menu listener, and showCallDialog asks for confirmation before placing a
 * phone call.
 */
package com.midelia.android.prometheus.branch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.onMenuClickListener;

public class BranchActivity extends Activity {
	private static String TAG = "BRANCHACTIVITY ";
	public View view;
	public ImageView logo1, logo2, logo3;
	public Context mcontext;
	private Button moreBranchBtn, meunbtn;
	private TextView phone;
	public TextView titletxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.branchmainview,
				null);
		// Must run before setContentViewWh so that Constants.displayHeight already holds this
		// screen's height when the image heights are derived.
		getDisHw();
		setContentView(view);
		// Views are looked up only after setContentView, since findViewById searches the current
		// content view.
		initContentView();
		setContentViewWh();

	}

	/**
	 * logo2 is bound to branchlogo3 and logo3 to branchlogo2; setContentViewWh sizes the images
	 * through these fields, so swapping the ids here changes which image gets which height.
	 */
	private void initContentView() {
		logo1 = (ImageView) findViewById(R.id.branchmainimage);
		logo2 = (ImageView) findViewById(R.id.branchlogo3);
		logo3 = (ImageView) findViewById(R.id.branchlogo2);
		titletxt = (TextView) findViewById(R.id.typetxt);

		moreBranchBtn = (Button) findViewById(R.id.morewebbtn);

		moreBranchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(BranchActivity.this,
						BranchTabMainActivity.class);
				BranchActivity.this.startActivity(i);
			}
		});

		// Looked up through the inflated root, which is the same tree as the content view set in
		// onCreate.
		meunbtn = (Button) view.findViewById(R.id.menubtn);
		meunbtn.setOnClickListener(new onMenuClickListener(mcontext));
		meunbtn.setVisibility(View.VISIBLE);

	}

	/**
	 * Stores the size in static Constants fields, so any code reading them later sees the most
	 * recent measurement from this activity.
	 */
	public void getDisHw() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constants.displayWidth = dm.widthPixels;
		Constants.displayHeight = dm.heightPixels;
		Log.v(TAG, "width:" + Constants.displayWidth);
	}

	/**
	 * Heights are 30%, 6% and 16% of the display height, and the +0.5f rounds to the nearest pixel
	 * before the int cast truncates; for example, a 1920 px screen gives 576, 115 and 307.
	 */
	public void setContentViewWh() {
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (Constants.displayHeight * 0.3f + 0.5f));
		logo1.setLayoutParams(ps);

		LinearLayout.LayoutParams ps2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (Constants.displayHeight * 0.06f + 0.5f));
		logo2.setLayoutParams(ps2);

		LinearLayout.LayoutParams ps3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (Constants.displayHeight * 0.16f + 0.5f));
		logo3.setLayoutParams(ps3);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * ACTION_CALL dials straight away rather than opening the dialer, which needs the CALL_PHONE
	 * permission; the call is placed only after the positive button is pressed.
	 */
	public void showCallDialog(final String phone) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否确认拨打示例公司客服热线：" + phone)
				.setPositiveButton("确认拨打", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The number is used as passed, with "tel:" prefixed.
							Intent phoneIntent = new Intent(
									Intent.ACTION_CALL, Uri
											.parse("tel:" + phone));

							startActivity(phoneIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消拨打", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();
	}

}
