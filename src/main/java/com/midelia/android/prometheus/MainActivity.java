/*
 * Hosts the five main tabs and tracks screen and Home-key state for other screens. On first use
 * onCreate sends the user to the guide and finishes. Otherwise it records the screen size in
 * Constants, registers a receiver for screen on/off and system-dialog closes, then builds the
 * tabs. Switching to the account tab sends message 6 to Account's handler. Message 3 on UIhandler
 * sends it directly if the account tab is already showing; on any other tab it switches there, and
 * the tab listener then sends message 6.
 */
package com.midelia.android.prometheus;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.branch.BranchActivity;
import com.midelia.android.prometheus.contact.ContactActivity;
import com.midelia.android.prometheus.credit.Credit;
import com.midelia.android.prometheus.financial.ManageMoneyActivity;
import com.midelia.android.prometheus.guide.GuideActivity;

/**
 * 主界面：理财、信贷、网点、账户、咨询五个标签页
 */
public class MainActivity extends TabActivity {
	/**
	 * 是否按了Home键（应用在后台）
	 */
	public static boolean homekey_clicked = false;
	/**
	 * 屏幕是否点亮
	 */
	public static boolean screen_on = true;
	/**
	 * Static so the static UIhandler can reach it; it is null before onCreate and after onDestroy,
	 * which the handler checks.
	 */
	private static TabHost tabHost;
	private static final String ACCOUNT_TAB = "account";
	/**
	 * Set only after the receiver is registered, so when onCreate takes the early guide redirect,
	 * onDestroy skips unregistering.
	 */
	private boolean started = false;

	/**
	 * 3：被迫下线后显示登录界面
	 */
	public static Handler UIhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 3 && tabHost != null) {
				if (ACCOUNT_TAB.equals(tabHost.getCurrentTabTag())) {
					Account.UIHandler.sendEmptyMessage(6);
				} else {
					tabHost.setCurrentTabByTag(ACCOUNT_TAB);
				}
			}
		}
	};

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				screen_on = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				screen_on = false;
			} else if ("homekey".equals(intent.getStringExtra("reason"))) {
				// ACTION_CLOSE_SYSTEM_DIALOGS carries a reason extra; only the value "homekey"
				// marks the app as sent to the background.
				homekey_clicked = true;
				// 回到应用时重新输入图形密码
				Account.imgpswpassed = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 第一次使用先显示引导页
		if (getSharedPreferences("usetime", MODE_PRIVATE).getInt("usetime", 0) == 0) {
			// A stored usetime of 0, or none stored, means first use: the guide opens and this
			// activity finishes before any receiver or tab is set up.
			startActivity(new Intent(this, GuideActivity.class));
			finish();
			return;
		}
		SysApplication.getInstance().addActivity(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Constants.displayWidth = dm.widthPixels;
		Constants.displayHeight = dm.heightPixels;
		// Seeds screen_on from the current state, since the receiver only reports later changes.
		screen_on = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(stateReceiver, filter);
		started = true;

		setContentView(R.layout.activity_main);
		tabHost = getTabHost();
		addTab("money", R.string.managermoney, R.drawable.money_tab_icon_bg, ManageMoneyActivity.class);
		addTab("credit", R.string.credit, R.drawable.credit_tab_icon_bg, Credit.class);
		addTab("branch", R.string.branch, R.drawable.branch_tab_icon_bg, BranchActivity.class);
		addTab(ACCOUNT_TAB, R.string.account, R.drawable.account_tab_icon_bg, Account.class);
		addTab("contact", R.string.advisory, R.drawable.contact_tab_icon_bg, ContactActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// 账户页的内容（登录或我的业务）由Account的消息6刷新
				if (ACCOUNT_TAB.equals(tabId)) {
					Account.UIHandler.sendEmptyMessage(6);
				}
			}
		});
	}

	/**
	 * The tag given here is what UIhandler and the tab-change listener compare against.
	 */
	private void addTab(String tag, int title, int icon, Class<?> cls) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
		((ImageView) indicator.findViewById(R.id.icon)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.title)).setText(title);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, cls)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the foreground clears the flag that the Home key set.
		homekey_clicked = false;
	}

	@Override
	protected void onDestroy() {
		if (started) {
			unregisterReceiver(stateReceiver);
			// Clears the shared field only if it still points to this activity's host, so a host
			// held by a newer MainActivity stays.
			if (tabHost == getTabHost()) {
				tabHost = null;
			}
		}
		super.onDestroy();
	}
}
