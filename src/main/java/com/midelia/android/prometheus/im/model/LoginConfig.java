/*
 * Carries one user's XMPP login settings and options between the stored preferences and the login
 * code. ActivitySupport.getLoginConfig fills it field by field from "eim_login_set", and
 * XmppConnectionManager.init takes the host and port from it. It is a plain holder that does no
 * checks.
 */
package com.midelia.android.prometheus.im.model;

/**
 * 登录设置：XMPP服务器地址、账号及登录选项
 */
public class LoginConfig {
	/**
	 * Used by XmppConnectionManager.init both as the address to connect to and as the service
	 * name.
	 */
	private String xmppHost;
	/**
	 * 0 when no port has been stored, because that is the default getLoginConfig reads.
	 */
	private int xmppPort;
	private String xmppServiceName;
	private String username;
	private String password;
	private boolean isRemember;
	private boolean isAutoLogin;
	private boolean isNovisible;
	/**
	 * Mirrors the "is_online" preference that ActivitySupport reads and writes on its own as well.
	 */
	private boolean isOnline;
	/**
	 * Read with a default of true, so it is true until a saved config sets it to false.
	 */
	private boolean isFirstStart;

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getXmppServiceName() {
		return xmppServiceName;
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRemember() {
		return isRemember;
	}

	public void setRemember(boolean isRemember) {
		this.isRemember = isRemember;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public boolean isNovisible() {
		return isNovisible;
	}

	public void setNovisible(boolean isNovisible) {
		this.isNovisible = isNovisible;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isFirstStart() {
		return isFirstStart;
	}

	public void setFirstStart(boolean isFirstStart) {
		this.isFirstStart = isFirstStart;
	}
}
