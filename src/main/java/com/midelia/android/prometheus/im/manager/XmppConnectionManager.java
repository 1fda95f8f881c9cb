/*
 * Holds the app's single XMPP connection. init replaces it with a new connection built from the
 * login settings; that connection has not connected yet. Until init runs, getConnection returns
 * null, so callers must init before connecting or logging in. disconnect closes the current
 * connection but keeps the reference.
 */
package com.midelia.android.prometheus.im.manager;

import com.midelia.android.prometheus.im.model.LoginConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * XMPP连接管理：整个应用共用一个连接
 */
public class XmppConnectionManager {
	private static XmppConnectionManager xmppConnectionManager = new XmppConnectionManager();

	private XMPPConnection connection;

	private XmppConnectionManager() {
	}

	public static XmppConnectionManager getInstance() {
		return xmppConnectionManager;
	}

	/**
	 * 按登录设置建立新连接（尚未连接）；服务器的主机名即XMPP域名
	 */
	public void init(LoginConfig loginConfig) {
		// The host serves as both the address to connect to and the XMPP service name, so the
		// server's domain must equal its host name.
		ConnectionConfiguration connectionConfig = new ConnectionConfiguration(
				loginConfig.getXmppHost(), loginConfig.getXmppPort(),
				loginConfig.getXmppHost());
		connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// 上线状态由登录方在处理完离线消息后发送
		connectionConfig.setSendPresence(false);
		// 断线重连由ReConnectService负责
		connectionConfig.setReconnectionAllowed(false);
		// Any earlier connection object is only replaced here; it is not disconnected by init.
		connection = new XMPPConnection(connectionConfig);
	}

	/**
	 * @return 当前连接，未init时为null
	 */
	public XMPPConnection getConnection() {
		return connection;
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
