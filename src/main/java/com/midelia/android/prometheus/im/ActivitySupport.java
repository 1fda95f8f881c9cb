/*
 * Base activity that supplies the IActivitySupport helpers. onCreate caches the activity as
 * context, the "eim_login_set" preferences, the notification manager and a progress dialog. The
 * other methods use these fields, so they must not be called before onCreate has run. Login
 * settings and the online flag are read from and written to those preferences, and saving a whole
 * LoginConfig goes through ChatUtils.saveLoginConfigs. The network and location checks query the
 * system services on every call.
 */
package com.midelia.android.prometheus.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.midelia.android.prometheus.im.model.LoginConfig;

/**
 * 实现IActivitySupport的Activity基类
 */
public class ActivitySupport extends Activity implements IActivitySupport {

	protected Context context = null;
	protected SharedPreferences preferences;
	protected ProgressDialog pg = null;
	protected NotificationManager notificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The same preferences file holds the unread message count that IMChatService increments
		// and ChatActivity resets.
		preferences = getSharedPreferences("eim_login_set", MODE_PRIVATE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The dialog is only created here and is never shown by this class; subclasses reach it
		// through getProgressDialog.
		pg = new ProgressDialog(context);
	}

	@Override
	public void checkMemoryCard() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("请检查内存卡").setPositiveButton("确定", null).show();
		}
	}

	@Override
	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	@Override
	public void showToast(String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	@Override
	public boolean validateInternet() {
		// Combines the connectivity check with a toast, so callers only need to test the returned
		// value.
		if (!hasInternetConnected()) {
			showToast("网络连接不可用，请检查网络设置");
			return false;
		}
		return true;
	}

	@Override
	public void setNotiType(int NotiType, String titile, String msg, Class cls, String fromId) {
		// NotiType 为通知栏图标
		Notification notification = new Notification(NotiType, msg, System.currentTimeMillis());
		// Plain assignment replaces any earlier flags. The notification removes itself when tapped
		// and plays the default sound.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		Intent intent = new Intent(context, cls);
		intent.putExtra("to", fromId);
		// If the target activity is already on top, SINGLE_TOP reuses that instance instead of
		// stacking a second copy; the sender id travels in the "to" extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, each call rewrites the extras of the
		// existing PendingIntent, so tapping opens the most recent sender.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, titile, msg, contentIntent);
		// Id 0 is fixed, so each notification from this method replaces the previous one instead
		// of adding another.
		notificationManager.notify(0, notification);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return pg;
	}

	/** 读取ChatUtils.saveLoginConfigs保存的配置 */
	@Override
	public LoginConfig getLoginConfig() {
		LoginConfig loginConfig = new LoginConfig();
		loginConfig.setXmppHost(preferences.getString("xmpp_host", null));
		// Keys that are missing fall back to defaults: strings are null, the port is 0, and
		// isFirstStart is true, so a fresh install reads as a first start.
		loginConfig.setXmppPort(preferences.getInt("xmpp_port", 0));
		loginConfig.setXmppServiceName(preferences.getString("xmpp_service_name", null));
		loginConfig.setUsername(preferences.getString("username", null));
		loginConfig.setPassword(preferences.getString("password", null));
		loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin", false));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible", false));
		loginConfig.setRemember(preferences.getBoolean("isRemember", false));
		loginConfig.setOnline(preferences.getBoolean("is_online", false));
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));
		return loginConfig;
	}

	@Override
	public void saveLoginConfig(LoginConfig loginConfig) {
		ChatUtils.saveLoginConfigs(context, loginConfig);
	}

	@Override
	public SharedPreferences getLoginUserSharedPre() {
		return preferences;
	}

	@Override
	public boolean getUserOnlineState() {
		return preferences.getBoolean("is_online", false);
	}

	@Override
	public void setUserOnlineState(boolean userOnlineState) {
		// commit writes the flag synchronously before returning.
		preferences.edit().putBoolean("is_online", userOnlineState).commit();
	}

	@Override
	public boolean hasLocationGPS() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean hasLocationNetWork() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public boolean hasInternetConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the method returns false.
		return network != null && network.isConnected();
	}
}
