/*
 * Builds one Apache HttpClient on the first call and returns that same client to every later
 * caller. Its thread-safe connection pool lets requests on several background threads share it.
 * Creation is synchronized, so two concurrent first calls still build only one client.
 */
package com.midelia.android.prometheus.httputil;

import android.content.Context;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 全局共用的HttpClient：连接池线程安全，设置连接和读取超时
 */
public class CustomerHttpClient {
	private static final String CHARSET = HTTP.UTF_8;
	/** 从连接池取连接的超时（毫秒） */
	private static final int POOL_TIMEOUT = 1000;
	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 5000;
	/** 读取超时（毫秒） */
	private static final int SO_TIMEOUT = 10000;

	private static HttpClient customerHttpClient;

	private CustomerHttpClient() {
	}

	public static synchronized HttpClient getHttpClient(Context context) {
		if (null == customerHttpClient) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, CHARSET);
			// Expect: 100-continue lets the server refuse a request before its body is sent.
			HttpProtocolParams.setUseExpectContinue(params, true);
			// Waits at most 1 s for a pooled connection, 5 s to connect and 10 s between reads;
			// running out of any of these makes execute throw.
			ConnManagerParams.setTimeout(params, POOL_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

			SchemeRegistry schReg = new SchemeRegistry();
			// Plain HTTP on port 80 and HTTPS on port 443, using the library's default socket
			// factories.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

			ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			customerHttpClient = new DefaultHttpClient(conMgr, params);
		}
		return customerHttpClient;
	}
}
