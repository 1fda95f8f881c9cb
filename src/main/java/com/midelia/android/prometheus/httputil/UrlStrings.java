package com.midelia.android.prometheus.httputil;

/**
 * 
 * action地址接口
 *
 */
public class UrlStrings {
	/**
	 * 注册
	 */
	public static final String register="account/register";
	/**
	 * 登录
	 */
	public static final String login="account/login";
	/**
	 * 找回密码
	 */
	public static final String findpsw="account/resetPassword";
	/**
	 * 获取验证码
	 */
	public static final String getValidateCode="account/getValidateCode";
	/**
	 * 申请额度查询
	 */
	public static final String queryBusiness=
			"credit/queryBusiness";
		
	/**
	 * 根据手机号和身份证号查询工单信息
	 */
	public static final String ifbindidcard= "credit/queryBusinessByMobileAndIdCardNo";
	
	
	/**
	 * 修改密码
	 */
	public static final String updatePassword="account/updatePassword";
	
	/**
	 * 房贷资质申请
	 */
	public static final String applyBusiness="credit/applyBusiness";
	/**
	 * 查询网点
	 */
	public static final String queryBranchs="account/getNetSite";;
	/**
	 * 身份证信息绑定
	 */
	public static final String idCardBind="account/idCardBind";
	
}
