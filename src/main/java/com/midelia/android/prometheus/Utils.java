/*
 * Static helpers used across screens: MD5 hex hashing for passwords, a confirm-then-call dialog, a
 * non-cancellable loading dialog, the WLAN MAC address, and a one-time copy of the bundled English
 * OCR data to external storage.
 */
package com.midelia.android.prometheus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公用工具方法
 */
public class Utils {

	/**
	 * 字符串的MD5值（32位小写十六进制），密码以此形式发给服务器
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255 and %02x pads it to two digits, so
				// byte -1 becomes "ff" and 10 becomes "0a"; 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must exist on every Java platform, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 确认后拨打电话
	 */
	public static void showCallDialog(final Context context, final String phone) {
		new AlertDialog.Builder(context).setTitle("拨打电话").setMessage(phone)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call directly, so the OK button of this dialog is
						// the only confirmation.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 加载中的进度框
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.myprogressdialog, null);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		if (msg != null) {
			((TextView) view.findViewById(R.id.tiptxt)).setText(msg);
		}
		Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
		// Back and outside taps cannot close it, so the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * 本机WLAN的MAC地址
	 */
	public static String getMacAdress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Returns null when the WifiManager has no connection info.
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * 把文字识别的英文语言包复制到SD卡的tessdata目录
	 */
	public static void saveLanguagePackageToSDCard(Context context) throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "tessdata");
		File file = new File(dir, "eng.traineddata");
		// If the file already exists the copy is skipped, so the raw resource is written only
		// once.
		if (file.exists()) {
			return;
		}
		dir.mkdirs();
		InputStream in = context.getResources().openRawResource(R.raw.eng);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
