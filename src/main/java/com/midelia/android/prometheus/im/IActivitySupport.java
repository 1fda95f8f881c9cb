package com.midelia.android.prometheus.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.midelia.android.prometheus.im.model.LoginConfig;

/**
 * 这是ChatActivity的公用功能接口
 * 
 */
public interface IActivitySupport {

	/**
	 * 检查手机内存卡是否可用
	 */
	public void checkMemoryCard();
	
	/**
	 * 显示吐丝方法
	 * @param text
	 */
	public void showToast(String text);
	/**
	 * Same as showToast(String) but with the caller's display duration.
	 */
	public void showToast(String text,int duration);

	/**
	 * 验证网络 如果网络不可用将给出一个吐丝
	 * 
	 * @return 网络是否可用
	 */
	public boolean validateInternet();

	/**
	 * 设置通知栏样式
	 * 
	 * @param NotiType
	 *            选择样式
	 * @param titile
	 *            信息条，可以为空
	 * @param msg
	 *            信息
	 * @param cls
	 *            跳转的目标Activity
	 * @param fromId
	 *            来自的userId
	 */
	public void setNotiType(int NotiType, String titile, String msg,
			Class cls, String fromId);

	/**
	 * @return Context
	 */
	public Context getContext();

	/**
	 * @return ProgressDialog
	 */
	public ProgressDialog getProgressDialog();

	/**
	 * 得到内部的信息
	 * 
	 * @return 本地用户的原信息
	 */
	public LoginConfig getLoginConfig();

	/**
	 * 保存内部的信息到配置文件
	 * 
	 * @param loginConfig
	 */
	public void saveLoginConfig(LoginConfig loginConfig);

	/**
	 * 得到存储本地用户信息Shared
	 * 
	 * @return 本地用户的Shared
	 */
	public SharedPreferences getLoginUserSharedPre();

	/**
	 * 得到用户的在线状态
	 * 
	 * @return 返回用户状态 True 在线和隐身 false 为离线
	 */
	public boolean getUserOnlineState();

	/**
	 * 设置用户的在线状态
	 * 
	 * @param userOnlineState
	 *            传入用户的状态
	 */
	public void setUserOnlineState(boolean userOnlineState);

	/**
	 * 看GPS模块是否打开
	 * 
	 * @return GPS是否打开
	 */
	public boolean hasLocationGPS();

	/**
	 * 看网络位置模块是否打开
	 * 
	 * @return 网络位置模块是否打开
	 */
	public boolean hasLocationNetWork();

	/**
	 * 查看网络连接
	 * 
	 * @return 是否有网络连接
	 */
	public boolean hasInternetConnected();
}
