/*
 * Posts form-encoded JSON requests to a server whose base URL is read from the raw prometheus
 * properties resource, and uploads two picture files. getContent shows a loading dialog, sends the
 * post and returns the body; on failure it shows a toast on the UI thread, which for login calls
 * can also notify Account.UIHandler. getContent stores the context, the interface path and the
 * status code in static fields that the error helpers read later, which is why it is synchronized.
 * The stored context is cast to Activity for runOnUiThread. getBaseUrl reads it too, so a context
 * must already be set before uplodePicture runs.
 */
package com.midelia.android.prometheus.httputil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.account.Account;

import java.io.File;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

	private static HttpClient mHttpClient;

	private static HttpPost request;
	private static Context mcontext;

	private static Dialog mProgressDlg;
	private static String TAG = "HttpUtil";
	/**
	 * HTTP status of the most recent getContent request; the network-error and APN helpers read
	 * it.
	 */
	private static int StatusCode;
	private static String interfaceurl;
	/**
	 * Cleared at the start of each getContent call; showSetApn sets it while its dialog is open,
	 * and the dialog's confirm button clears it again.
	 */
	private static boolean alentshown;
	
	
	private static HttpClient httpClient = null;
	/**
	 * Asks CustomerHttpClient for a client each time, passing whatever context getContent stored
	 * last.
	 */
	private synchronized static HttpClient getHttpClient(){
		httpClient = CustomerHttpClient.getHttpClient(mcontext);
		return httpClient;
	}
	/**
	 * 获得服务器的URL
	 * 
	 */
	private static String  BaseUrl = null;
	/**
	 * Loads the properties once; if loading throws, BaseUrl stays null, so the next call tries
	 * again.
	 */
	public static String getBaseUrl(){
		if(BaseUrl == null){
			Properties props = new Properties();
			try (InputStream in = mcontext.getResources()
						.openRawResource(R.raw.prometheus)) {
				props.load(in);
				BaseUrl = props.getProperty("BaseUrl");
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return BaseUrl;
		
	}
	
	/**
	 * Returns "" when interfaceUrl is null, the body text on status 200, and null for any other
	 * status or exception. jsonparam must not be null, because toString is called on it.
	 */
	public synchronized static String getContent(Context context, String interfaceUrl,
			JSONObject jsonparam) {
		alentshown = false;
		if (interfaceUrl == null) {
			return "";
		}
		interfaceurl = interfaceUrl;
		mcontext = context;
		// When Constants.ifLoadingLoc is true, the dialog is neither shown here nor dismissed in
		// finally.
		if (!Constants.ifLoadingLoc) {
			showProgress(interfaceUrl);
		}
		String url = getBaseUrl() + interfaceUrl;
		Map<String, String> params = new HashMap<String, String>();
		// The form body has two fields: par=request-post first, then json; for {"a":1} the body is
		// par=request-post&json=%7B%22a%22%3A1%7D.
		params.put("json", jsonparam.toString());
		// 存放请求参数
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("par", "request-post"));
		if (params != null) {
			Iterator<Map.Entry<String, String>> entrySet = params.entrySet()
					.iterator();
			while (entrySet.hasNext()) {
				Map.Entry<String, String> entry = entrySet.next();
				parameters.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
		}
		// Timeouts lead to showTimeOut and SSL failures to showServiceErro; anything else leads to
		// showNetErro. SSLHandshakeException is a subclass of SSLException, so its catch must stay
		// ahead of the SSLException catch.
		try {
			mHttpClient = getHttpClient();
			request = new HttpPost(url);
			//设置参数编码格式
			final HttpEntity entity = new UrlEncodedFormEntity(parameters,
			           "utf-8");
			 
			request.setEntity(entity);

			HttpResponse response = mHttpClient.execute(request);
			StatusCode = response.getStatusLine().getStatusCode();
			if (StatusCode == HttpStatus.SC_OK) {
				// The finally block still runs after this return, so the dialog is dismissed on
				// success as well.
				return EntityUtils.toString(response.getEntity());
			} 
			// Reading the entity to the end releases the connection after a non-200 status before
			// the method returns null.
			EntityUtils.consume(response.getEntity());
		} catch (SocketTimeoutException socekttime) {
			showTimeOut();
		} catch (ConnectTimeoutException connectiontime) {
			showTimeOut();
		} catch (SSLHandshakeException shandshake) {
			showServiceErro();
		} catch (SSLException ssle) {
			showServiceErro();
		} catch (Exception e) {
			showNetErro();
		} finally {
			if (!Constants.ifLoadingLoc) {
				dismissProgress();
			}
		}
		return null;
	}


	/**
	 * Runs on the UI thread: it dismisses the dialog and shows the timeout toast. For the login or
	 * ifbindidcard paths, it also sends message 5 to Account.UIHandler when the stored "logged"
	 * flag is "1".
	 */
	private static void showTimeOut() {
		((Activity) mcontext).runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
				Toast.makeText(mcontext, "服务提交超时，请再次提交", Toast.LENGTH_SHORT)
						.show();
				if (UrlStrings.login.equals(interfaceurl) || UrlStrings.ifbindidcard.equals(interfaceurl)){
						if ("1".equals(Account.getSharedPreOfLogin(mcontext).getString("logged","0"))) {
							Account.UIHandler.sendEmptyMessage(5);
						}
				}
			}
		});
	}

	/**
	 * Sends the same message 5 as a timeout does; the toast is skipped only when the mobile APN is
	 * ctwap and the last status was not 200.
	 */
	private static void showNetErro() {
		((Activity) mcontext).runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
				if (UrlStrings.login.equals(interfaceurl) || UrlStrings.ifbindidcard.equals(interfaceurl)){
					if ("1".equals(Account.getSharedPreOfLogin(mcontext).getString("logged","0"))) {
						Account.UIHandler.sendEmptyMessage(5);
					}
			    }
				ConnectivityManager connectivity = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// 无移动网络的设备上为null
				String currentAPN = networkinfo != null ? networkinfo.getExtraInfo() : null;
					if ("ctwap".equalsIgnoreCase(currentAPN)&&StatusCode!=HttpStatus.SC_OK) {
						
					}else{
						Toast.makeText(mcontext, "网络故障，请稍后再试", Toast.LENGTH_SHORT).show();
						}
			}
		});
	}

	/**
	 * Same as the timeout handler, except that it sends message 7 instead of 5.
	 */
	private static void showServiceErro() {
		((Activity) mcontext).runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
				Toast.makeText(mcontext, "服务故障，请拨打电话：400-000-0000",
						Toast.LENGTH_SHORT).show();
				if (UrlStrings.login.equals(interfaceurl) || UrlStrings.ifbindidcard.equals(interfaceurl)){
					if ("1".equals(Account.getSharedPreOfLogin(mcontext).getString("logged","0"))) {
						Account.UIHandler.sendEmptyMessage(7);
					}
				}
			}
		});
	}

	private static void showProgress(final  String interurl) {
		((Activity) mcontext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				String loginstatus = Account.getSharedPreOfLogin(mcontext).getString("logged","0");
				if(UrlStrings.ifbindidcard.equals(interurl)){
				}else if( ("1".equals(loginstatus))&&(UrlStrings.login.equals(interurl))){
				}
				// A dialog is created only when none exists, so overlapping requests share one
				// dialog.
				if (null == mProgressDlg) {
					mProgressDlg = Utils.createLoadingDialog(mcontext, null);
					mProgressDlg.show();
				}
				
			}
		});
	}

	/**
	 * The dialog appears only when the mobile APN is ctwap and the last status was not 200, and
	 * alentshown keeps a second one from opening until it is confirmed.
	 */
	private static void showSetApn() {
		if (!alentshown) {
			alentshown = true;
			((Activity) mcontext).runOnUiThread(new Runnable() {
				public void run() {
					ConnectivityManager connectivity = (ConnectivityManager) mcontext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkinfo = connectivity
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					String currentAPN = networkinfo.getExtraInfo();
					if ("ctwap".equalsIgnoreCase(currentAPN)
							&& StatusCode != HttpStatus.SC_OK) {
						new AlertDialog.Builder(mcontext)
								.setTitle("提示")
								.setMessage("请进入系统设置-移动网络，\n将APN接入点设置为CTNET \n再试!")
								.setPositiveButton(
										"确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												alentshown = false;
											}

										}).show();
					}
				}
			});

		}
	}

	/**
	 * Setting the field to null lets showProgress create a new dialog later. A second call, such
	 * as one from an error helper followed by one from finally, does nothing.
	 */
	private static void dismissProgress() {
		((Activity) mcontext).runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			}
		});
	}

	/**
	 * Posts both files under the same part name "pic" to upload/uploadImageFile. It returns a map
	 * only when the status is 200, the JSON status is "0" and fileDataList has exactly two
	 * entries; the first entry goes under idcardname and the second under idcardnumber. In every
	 * other case it returns null.
	 */
	public static Map<String,String> uplodePicture(String namepicpath,String idcardnumpath){
		Map<String,String> map = null;
		String uplodeaction = "upload/uploadImageFile";
		String url = getBaseUrl()+uplodeaction;
		
		try {
			mHttpClient=getHttpClient();   
			HttpPost request = new HttpPost(url);
			MultipartEntity mutiEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
			File namePicFile = new File(namepicpath);
			File idcardNumFile = new File(idcardnumpath);
			mutiEntity.addPart("pic", new FileBody(namePicFile));  
			mutiEntity.addPart("pic", new FileBody(idcardNumFile));  
			request.setEntity(mutiEntity);   
			HttpResponse response = mHttpClient.execute(request); 
			int statuscode = response.getStatusLine().getStatusCode();
			if(statuscode==HttpStatus.SC_OK){
				String result = EntityUtils.toString(response.getEntity());
				JSONObject jsonobj = new JSONObject(result);
				String status = jsonobj.getString("status");
				if("0".equals(status)){
					try {
						JSONArray jsonArray = jsonobj.getJSONArray("fileDataList");
						if(jsonArray!=null&&jsonArray.length()==2){
							String idcardname = jsonArray.opt(0).toString();
							String idcardnumber = jsonArray.opt(1).toString();
							map = new HashMap<String, String>();
							map.put("idcardname", idcardname);
							map.put("idcardnumber", idcardnumber);
							return map;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when no map was returned; this frees the connection for the next
			// request.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
