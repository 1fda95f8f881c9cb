/*
 * Drives the XMPP chat login and the background services around it. loginIM checks storage and the
 * existing connection, then reads the saved login state and credentials from the account
 * preferences. It takes the server host and port from the OpenFireUrl property in a raw resource,
 * hands a LoginConfig to the shared connection manager, and runs LoginTask in the background. On
 * success that task calls back into saveLoginConfigandstartServices, while exitChat disconnects
 * and stops both services. The static host, port and cached URL are shared by every call.
 */
package com.midelia.android.prometheus.im;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.model.LoginConfig;
import com.midelia.android.prometheus.im.service.IMChatService;
import com.midelia.android.prometheus.im.service.ReConnectService;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 聊天工具类
 */
public class ChatUtils {
	public static String xmpphost;
	public static int xmppport;
	private final static String TAG = "ChatUtils";

	/**
	 * Cached URL, read once from resources; it stays null if loading failed, so the next call
	 * tries again.
	 */
	private static String openfireUrl;

	/**
	 * 退出IM聊天
	 * 
	 * @param context
	 */
	public static void exitChat(Context context) {
		// 关闭连接
		XmppConnectionManager.getInstance().disconnect();

		// 停止聊天服务
		stopServices(context);
	}

	/**
	 * 在用户已经登录Prometheus后，登录eim.
	 * 
	 * @param context
	 */
	public synchronized static void loginIM(final Context context) {

		// 判断是否有SD卡
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Login is skipped with no message when external storage is not mounted.
			return;
		}

		// loginIM is synchronized on the class, so the checks and setup of concurrent calls do not
		// interleave; the login itself runs later on the task's thread.
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();

		// 若已连接即不再继续登录
		if (connection != null && connection.isConnected()) {
			return;
		}

		// 关闭原有的eim XMPP连接
		if (connection != null) {
			// A connection object that exists but is not connected is disconnected before the
			// manager is initialised again.
			connection.disconnect();
		}

		SharedPreferences mSharedPreferences = Account
				.getSharedPreOfLogin(context);

		// 取得登录状态
		String loginstatus = mSharedPreferences.getString("logged", "0");

		// 取得用户名
		String username = mSharedPreferences.getString("mobileno", "");

		// 取得密码
		String password = mSharedPreferences.getString("password", "");

		// The "logged" flag defaults to "0" (not logged in); any other value proceeds. Missing
		// username or password fall back to empty strings.
		if (!"0".equals(loginstatus)) {

			// 地址解析
			URL url;
			try {
				// On a malformed URL only the stack trace is printed, and the host and port from
				// any earlier call are used.
				url = new URL(getopenfireUrl(context));
				xmpphost = url.getHost();
				xmppport = url.getPort();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			LoginConfig loginConfig = new LoginConfig();

			loginConfig.setXmppHost(xmpphost);
			loginConfig.setXmppPort(xmppport);
			loginConfig.setUsername(username);
			loginConfig.setPassword(password);
			loginConfig.setRemember(true);
			loginConfig.setAutoLogin(true);
			loginConfig.setNovisible(false);

			// The manager gets the config before the task starts, because LoginTask takes its
			// connection from the same manager.
			XmppConnectionManager.getInstance().init(loginConfig);

			LoginTask loginTask = new LoginTask(context, loginConfig);
			// execute returns at once; the outcome is handled later in LoginTask.onPostExecute on
			// the main thread.
			loginTask.execute();

		}
	}

	/**
	 * Called by LoginTask after a successful login.
	 */
	public static void saveLoginConfigandstartServices(Context context,
			LoginConfig loginConfig) {

		// 保存登录设置
		saveLoginConfigs(context, loginConfig);
		startServices(context);
	}

	/**
	 * startService on a service that is already running delivers another start command rather than
	 * creating a second instance.
	 */
	public static void startServices(Context context) {
		// 消息
		Intent chatServer = new Intent(context, IMChatService.class);
		context.startService(chatServer);

		// 开启自动重新连接服务
		Intent reConnectService = new Intent(context, ReConnectService.class);
		context.startService(reConnectService);
	}

	public static void stopServices(Context context) {
		Intent chatServer = new Intent(context, IMChatService.class);
		context.stopService(chatServer);

		// 停止自动重新连接服务
		Intent reConnectService = new Intent(context, ReConnectService.class);
		context.stopService(reConnectService);
	}

	public static void addXmppConnectionListener(final Context context,
			final XMPPConnection connection) {

		// Both a normal close and a close on error disconnect and broadcast
		// "action.prometheus.xmpp.reconnect"; the reconnection callbacks only log or do nothing.
		connection.addConnectionListener(new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {

			}

			@Override
			public void reconnectionFailed(Exception e) {
				Log.i(TAG,
						"-----------------XmppConnectionListener-------------reconnectionFailed-------arg0="
								+ e);

			}

			@Override
			public void reconnectingIn(int arg0) {

			}

			@Override
			public void connectionClosedOnError(Exception arg0) {
				// 关闭连接
				connection.disconnect();

				// 发送连接中断广播
				Intent intent = new Intent("action.prometheus.xmpp.reconnect");
				context.sendBroadcast(intent);
			}

			@Override
			public void connectionClosed() {
				// 关闭连接
				connection.disconnect();
				Intent intent = new Intent(
						"action.prometheus.xmpp.reconnect");
				context.sendBroadcast(intent);
			}

		});
	}

	public static void saveLoginConfigs(Context context, LoginConfig loginConfig) {
		// Values go to the private "eim_login_set" file. Each key is written in its own
		// synchronous commit, including the password as given.
		SharedPreferences preferences = context.getSharedPreferences(
				"eim_login_set", Context.MODE_PRIVATE);
		preferences.edit().putString("xmpp_host", loginConfig.getXmppHost())
				.commit();
		preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort())
				.commit();
		preferences.edit()
				.putString("xmpp_service_name", loginConfig.getXmppServiceName())
				.commit();
		preferences.edit().putString("username", loginConfig.getUsername())
				.commit();
		preferences.edit().putString("password", loginConfig.getPassword())
				.commit();
		preferences.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();
		preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();
		preferences.edit().putBoolean("isRemember", loginConfig.isRemember())
				.commit();
		preferences.edit().putBoolean("is_online", loginConfig.isOnline())
				.commit();
		preferences.edit().putBoolean("isFirstStart", loginConfig.isFirstStart())
				.commit();

	}

	/**
	 * 获取Openfire地址
	 * 
	 * @param context
	 *            上下文
	 */
	public static String getopenfireUrl(Context context) {
		if (null == openfireUrl) {
			Properties props = new Properties();
			// try-with-resources closes the raw stream. A missing "OpenFireUrl" key or any load
			// error leaves the cache null, and null is returned.
			try (InputStream in = context.getResources().openRawResource(
					R.raw.prometheus)) {

				props.load(in);
				openfireUrl = props.getProperty("OpenFireUrl");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return openfireUrl;
	}

}
