/*
 * Joins a user name and a service name into a JID of the form "name@service", returning null when
 * either part is null or empty.
 */
package com.midelia.android.prometheus.im.util;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 由用户名和服务名组成JID，如 13800000000@localhost
	 * 
	 * @return 用户名或服务名为空时返回null
	 */
	public static String getJidByName(String name, String service) {
		if (name == null || name.length() == 0 || service == null
				|| service.length() == 0) {
			return null;
		}
		// For example, name "alice" and service "host" give "alice@host"; no check is made for an
		// "@" already present in name.
		return name + "@" + service;
	}
}
