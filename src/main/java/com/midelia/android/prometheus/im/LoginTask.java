/*
 * Performs the XMPP login on a background thread and acts on the result on the main thread.
 * doInBackground calls login, which returns 0, 3, 4 or 5. onPostExecute then either announces
 * presence, saves the config and starts the chat services, or shows a toast and disconnects. The
 * connection field is set by login and read by onPostExecute, and the arguments passed to execute
 * are ignored.
 */
package com.midelia.android.prometheus.im;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.im.manager.OfflineMsgManager;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.model.LoginConfig;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class LoginTask extends AsyncTask<String, Integer, Integer> {
	private final static String TAG = "LoginTask";

	private LoginConfig loginConfig;
	private Context context;
	
	private XMPPConnection connection;

	public LoginTask(Context context, LoginConfig loginConfig) {
		this.context = context;
		this.loginConfig = loginConfig;
	}

	@Override
	protected Integer doInBackground(String... params) {
		return login();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(Integer result) {
		// login only produces 0, 3, 4 and 5, and each has a case here.
		switch (result) {
		case 0:
			Log.i(TAG, "----------------------------登陆成功----------------------------");
			
			//上线
			Presence presence = new Presence(Presence.Type.available);
			// Available presence is sent again here, after login already sent one in the
			// background.
			connection.sendPacket(presence);
			
			// 保存登录信息，启动服务
			ChatUtils.saveLoginConfigandstartServices(context, loginConfig);
			break;
		case 3:
			Toast.makeText(context,
					context.getResources().getString(R.string.message_invalid_username_password), Toast.LENGTH_SHORT).show();
			Log.e(TAG,
					"---------------------------- 账户或者密码错误");
			//关闭连接
			connection.disconnect();
			break;
		case 4:
			Toast.makeText(context,
					context.getResources().getString(R.string.message_server_unavailable), Toast.LENGTH_SHORT).show();
			Log.e(TAG,
					"---------------------------- 服务器连接失败");
			connection.disconnect();
			break;
		case 5:
			Toast.makeText(context,
					context.getResources().getString(R.string.unrecoverable_error), Toast.LENGTH_SHORT).show();
			Log.e(TAG,
					"---------------------------- 未知异常");
			connection.disconnect();
			break;

		}
		super.onPostExecute(result);
	}

	// 登录IM判断返回状态
	// 0 为登录成功
	// 3 为密码或账号错误
	// 4 为服务器不可用
	// 5 为其它错误
	private Integer login() {
		String username = loginConfig.getUsername();
		String password = loginConfig.getPassword();
		loginConfig.setUsername(username);
		loginConfig.setPassword(password); // 保存用户名和密码

		// 保存登录设置
		ChatUtils.saveLoginConfigs(context, loginConfig);

		// 连接XMPP服务器
		try {
			connection = XmppConnectionManager.getInstance().getConnection();
			
			// 连接到服务器
			connection.connect();
			
			connection.login(username, password);
			
			//处理未处理的离线消息
			OfflineMsgManager.getInstance(context).dealOfflineMsg(connection);
			
			//上线
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence); 
			
			// The server's service name is recorded only on success and reaches preferences
			// through the save in onPostExecute.
			loginConfig.setXmppServiceName(connection.getServiceName());
		} catch (Exception e) {
			if (e instanceof XMPPException) {
				XMPPException xe = (XMPPException) e;
				// A refused SASL login carries no error element; on a live connection it counts
				// as 401. Other failures without one stay 0 and are reported as server unavailable.
				final XMPPError error = xe.getXMPPError();
				int errorCode = 0;
				if (error != null) {
					errorCode = error.getCode();
				} else if (connection.isConnected()) {
					errorCode = 401;
				}

				// Examples: error code 401 → 3, 403 → 3, 500 → 4, and no error element on a
				// dropped connection gives 0 → 4. Any exception that is not an XMPPException, such
				// as an IllegalStateException, returns 5.
				if (errorCode == 401) {
					return 3;
				} else if (errorCode == 403) {
					return 3;
				} else {

					return 4;
				}
			} else {
				return 5;
			}

		}

		return 0;
	}

}
