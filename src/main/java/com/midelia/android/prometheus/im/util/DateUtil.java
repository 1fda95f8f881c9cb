/*
 * Formats a Calendar's moment as text with a SimpleDateFormat pattern, in the default locale and
 * time zone, building a new formatter on every call.
 */
package com.midelia.android.prometheus.im.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 按格式把日期转为字符串，如 date2Str(c, "yyyyMMddHHmmss")
	 */
	public static String date2Str(Calendar c, String format) {
		return new SimpleDateFormat(format).format(c.getTime());
	}
}
