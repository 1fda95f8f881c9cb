package com.midelia.android.prometheus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app from its launcher as a returning user does (the guide was seen before), on a
 * device with an SD card and sounds that its media player can open.
 */
public final class AppStart {

	private AppStart() {
	}

	public static MainActivity launch() {
		// A "usetime" of 1 marks the guide as seen. commit() writes it synchronously, so the value
		// is in place before the launcher reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("usetime", 0).edit().putInt("usetime", 1).commit();
		return launchFirstRun();
	}

	/** The launcher as it starts when the "usetime" preference is as it is now. */
	public static MainActivity launchFirstRun() {
		// a new process: no activity of an earlier test is tracked
		SysApplication.getInstance().mList.clear();
		// The launcher runs on a device that reports its SD card as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source opens with a duration of 1000 ms and no preparation delay, so the
		// app's sounds can be loaded on the test host.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Types the mobile and password into the account tab's login view and presses "登录". */
	public static void logIn(Activity account, String mobile, String password) {
		((EditText) account.findViewById(R.id.teledt)).setText(mobile);
		((EditText) account.findViewById(R.id.loginpswedt)).setText(password);
		account.findViewById(R.id.loginbtn).performClick();
	}

	/** Presses the tab with this tag ("money", "credit", "branch", "account", "contact"). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(MainActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		// Running the main looper lets the tab switch start the tab's activity before it is looked
		// up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast is unchecked. A T that differs from the tab's class fails with a
		// ClassCastException at the caller.
		return (T) main.getLocalActivityManager().getActivity(tag);
	}
}
