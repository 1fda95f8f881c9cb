/*
 * Keeps one static WebSocket connection for a logged-in mobile number and reacts to the JSON
 * messages that arrive on it. connectSocket stores the context in static fields, reads the socket
 * URL from a raw properties resource and connects. Incoming messages either get a receipt sent
 * back or, for type 2, start the forced-logout path: a notification and/or dialog, a type 3 exit
 * message, then leaving chat. The dialog buttons mark the account logged out, signal
 * MainActivity's handler and finish most tracked activities through JustShowMain. getSocketUrl
 * reads mcontext, so connectSocket must set it before connecting.
 */
package com.midelia.android.prometheus.httputil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.MenuDialog;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.im.ChatUtils;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocket {
	private static final String TAG = "WebSocket";

	/**
	 * One shared connection: each connectSocket call replaces it with a new instance, and
	 * Socket_exit sends only through the current one.
	 */
	private static WebSocketConnection wsc;
	/**
	 * Used for resources, the MAC lookup, dialogs and notifications; showExitNotify may swap it
	 * for the foreground Activity.
	 */
	private static Context mcontext;
	/**
	 * Set to true once the forced-logout notification is posted; nothing in this class resets it.
	 */
	public static boolean showNotification_showlogin = false;
	/**
	 * Holds the context from the latest connectSocket call; unlike mcontext, showExitNotify does
	 * not change it.
	 */
	public static Context dialogcontext;

	/*
	 * @param context
	 * 
	 * @param mobile 建立socket连接
	 */
	public static void connectSocket(Context context, final String mobile) {
		// Must be assigned before getSocketUrl runs, because that method opens the raw resource
		// through mcontext.
		mcontext = context;
		dialogcontext = mcontext;
		wsc = new WebSocketConnection();
		try {
			// A WebSocketException from connect is only printed, and no retry is made.
			wsc.connect(getSocketUrl(), new WebSocketHandler() {
				@Override
				public void onOpen() {
					System.out.println("onOpen");
				}

				@Override
				public void onTextMessage(String payload) {
					// Non-empty payloads are parsed as JSON; an empty payload is answered with a
					// type 2 receipt instead.
					if (!TextUtils.isEmpty(payload)) {
						try {
							JSONObject jsonobj = new JSONObject(payload);
							// getString throws JSONException when status, type, date or phoneType
							// is missing, and the catch below then drops the message.
							String status = jsonobj.getString("status");
							// Only status "0" is acted on; any other status is ignored.
							if ("0".equals(status)) {
								String type = jsonobj.getString("type");
								// Type 3 is answered with a type 1 receipt carrying this mobile
								// number, phoneType "3" and the device MAC.
								if ("3".equals(type)) {
									JSONObject params = new JSONObject();
									params.put("type", 1);
									params.put("msg", "");
									params.put("fromUser", mobile);
									params.put("phoneType", "3");
									params.put("mac", Utils.getMacAdress(mcontext));
									wsc.sendTextMessage(params.toString());// 发送回执
								} else if ("2".equals(type)) {
									String date = jsonobj.getString("date");
									String phoneType = jsonobj.getString("phoneType");
									showExitNotify(date, phoneType);
									Socket_exit(mcontext, mobile);// 断开socket
									// 下线强退后，退出聊天
									ChatUtils.exitChat(mcontext);
								} else if ("1".equals(type)) {
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {// 发送回执
						// If a put fails, the partly filled object is still sent below.
						JSONObject params = new JSONObject();
						try {
							params.put("type", 2);
							params.put("msg", "");
							params.put("fromUser", mobile);
							params.put("phoneType", "3");
							params.put("mac", Utils.getMacAdress(mcontext));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						wsc.sendTextMessage(params.toString());// 发送回执
					}
				}

				@Override
				public void onClose(int code, String reason) {
					System.out.println("onClose reason=" + reason);
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出时，关闭socket
	 * 
	 * @param context
	 * @param mobile
	 */
	public static void Socket_exit(Context context, String mobile) {
		// Type 3 is the exit message; it is sent only while a connection exists and is connected,
		// otherwise the call does nothing, and the connection is not closed here.
		JSONObject params = new JSONObject();

		try {
			params.put("type", 3);
			params.put("msg", "");
			params.put("fromUser", mobile);
			params.put("phoneType", "3");
			params.put("mac", Utils.getMacAdress(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (wsc != null) {
			if (wsc.isConnected()) {
				wsc.sendTextMessage(params.toString());
			}
		}

	}

	/**
	 * 获取Socket连接地址
	 * 
	 * @return
	 */
	private static String getSocketUrl() {
		Properties props = new Properties();
		String property = null;
		// try-with-resources closes the stream; any load failure is printed and null is returned.
		try (InputStream in = mcontext.getResources().openRawResource(R.raw.prometheus)) {
			props.load(in);
			property = props.getProperty("SocketUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return property;
	}

	/**
	 * socket掉线提示
	 * 
	 * @param date
	 *            ：登录时间
	 * @param phoneType
	 *            ：手机型号0代表iPad，1代表iPhone，2代表iPod,3代表Android手机
	 */
	private static void showExitNotify(String date, String phoneType) {
		// 遍历当前的activity 传递当前的activity
		ActivityManager am = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the most recent task; if an instance of that class is in
		// SysApplication's list, it becomes the context for the dialog and notification.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currActivityname = cn.getClassName();
		List<Activity> activities = SysApplication.getInstance().mList;
		for (Activity c : activities) {
			if (c != null) {
				if (c.getClass().getName().equals(currActivityname)) {
					mcontext = c;
					break;
				}
			}
		}
		// The notification is posted when Home was pressed with the screen on, or whenever the
		// screen is off; every branch shows the dialog. For example, screen_on true with
		// homekey_clicked false reaches the last branch and shows only the dialog.
		if (MainActivity.homekey_clicked && MainActivity.screen_on) {
			showNotification();
			showAlertDialog(date, phoneType);
		} else if (!MainActivity.screen_on) {
			showNotification();
			showAlertDialog(date, phoneType);
		} else {
			showAlertDialog(date, phoneType);
		}
	}

	private static void showAlertDialog(String date, String phoneType) {
		// 隐藏menudialog对话框
		MenuDialog.cancel();
		// 提示内容
		if ("0".equals(phoneType)) {
			phoneType = "iPad";
		} else if ("1".equals(phoneType)) {
			phoneType = "iphone";
		} else if ("2".equals(phoneType)) {
			phoneType = "iPod";
		} else if ("3".equals(phoneType)) {
			phoneType = "Android手机";
		}
		String msg = "您的账号于" + date + "在一台" + phoneType + "上登录。如非本人操作，请注意账号安全。";
		// Because it is not cancelable, the user must press one of the two buttons, and each of
		// them marks login status "0" and returns to the main page.
		new AlertDialog.Builder(mcontext).setTitle("下线通知").setMessage(msg)
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// This button keeps the stored mobile number and password while marking
						// the account logged out; the other button clears both.
						SharedPreferences mSharedPreferences = Account.getSharedPreOfLogin(mcontext);
						Account.saveLoginStatus(mcontext, "0", mSharedPreferences.getString("mobileno", ""),
								mSharedPreferences.getString("password", ""));
						// Message 3 goes to MainActivity's static UIhandler, which must already
						// exist.
						MainActivity.UIhandler.sendEmptyMessage(3);
						JustShowMain();
						dialog.dismiss();

					}
				}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Account.getSharedPreOfLogin(mcontext);
						Account.saveLoginStatus(mcontext, "0", "", "");
						MainActivity.UIhandler.sendEmptyMessage(3);
						JustShowMain();
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	/**
	 * socket强退，显示Notification通知
	 */
	private static void showNotification() {
		// 状态栏提示内容
		String ticker = "您的账号异地登录，您已被迫下线，如非本人操作，请注意账号安全。";
		// 标题
		String title = "大拇指";
		// 内容
		String content = "您的账号异地登录，您已被迫下线，如非本人操作，请注意账号安全。";
		// 创建系统通知对象
		Notification notification = new Notification(R.drawable.icon, ticker, System.currentTimeMillis());
		Intent intent = new Intent(mcontext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With the screen off and Home not pressed, the Intent is replaced by one with an empty
		// action, so it no longer targets MainActivity.
		if (!MainActivity.screen_on && !MainActivity.homekey_clicked)// 屏幕关闭且未按Home键
			intent = new Intent("");
		// Request code 100 and notification id 100 are fixed, so a later forced logout replaces
		// the earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(mcontext, 100, intent, 0);
		// 设置该状态的详细信息
		notification.setLatestEventInfo(mcontext, title, content, contentIntent);
		notification.defaults = Notification.DEFAULT_SOUND;
		// 点击后清除通知
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 获得通知管理者
		NotificationManager notificationManager = (NotificationManager) mcontext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(100, notification);
		// 保存为未登录状态
		SharedPreferences mSharedPreferences = Account.getSharedPreOfLogin(mcontext);
		Account.saveLoginStatus(mcontext, "0", mSharedPreferences.getString("mobileno", ""),
				mSharedPreferences.getString("password", ""));
		showNotification_showlogin = true;
	}

	/**
	 * 掉线退出，直接到登录页面
	 */
	public static void JustShowMain() {
		// 结束掉除主要页面外的activity
		List<Activity> activities = SysApplication.getInstance().mList;
		// Finishes every tracked activity except the six listed classes, compared by full class
		// name; null entries are skipped.
		for (Activity c : activities) {
			if (c != null) {
				if (!c.getClass().getName().equals("com.midelia.android.prometheus.MainActivity")
						&& !c.getClass().getName().equals("com.midelia.android.prometheus.account.Account")
						&& !c.getClass().getName().equals("com.midelia.android.prometheus.financial.ManageMoneyActivity")&& !c.getClass().getName().equals("com.midelia.android.prometheus.financial.ManagerMoney")
						&& !c.getClass().getName().equals("com.midelia.android.prometheus.branch.BranchActivity")
						&& !c.getClass().getName().equals("com.midelia.android.prometheus.contact.ContactActivity")) {
					c.finish();
				}
			}
		}

	}
}
