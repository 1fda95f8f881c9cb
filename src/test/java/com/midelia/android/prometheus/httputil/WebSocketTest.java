/*
 * Tests the push-socket login against a local stub server, from the app side and from a second raw
 * WebSocket client. The app connects for a mobile, either through the account screen's login
 * button or through WebSocket.connectSocket. The test reads the server's per-mobile login counts
 * and its online table from the /admin path. A second client on /push then identifies as the same
 * mobile, and the app should show the "下线通知" dialog. Because socket callbacks arrive off the main
 * thread, every check polls through waitFor, which also drains the main looper.
 */
package com.midelia.android.prometheus.httputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.account.Account;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
	@Before
	public void setUp() throws Exception {
		StubServers.ensureStarted();
		// a fresh process: no activities of earlier tests tracked
		SysApplication.getInstance().mList.clear();
		// Both flags are static, so each test starts as if the app is in the foreground with the
		// screen on; the dialog test then sets them per case.
		MainActivity.homekey_clicked = false;
		MainActivity.screen_on = true;
	}

	/** log in, the same mobile logs in on another phone, "重新登录" lands on the login view. */
	@Test
	public void secondLoginElsewhereForcesLogout() throws Exception {
		MainActivity main = AppStart.launch();
		// Makes ActivityManager's running-task list report this activity as the top activity of
		// the only task.
		showsOnTop(main);
		Activity account = AppStart.openTab(main, "account");
		((EditText) account.findViewById(R.id.teledt)).setText("13800000003");
		((EditText) account.findViewById(R.id.loginpswedt)).setText("123456");
		// The count is taken before the click, so the wait below looks for exactly one new login
		// no matter how often earlier tests used this mobile on the shared server.
		int logins = logins("13800000003");
		account.findViewById(R.id.loginbtn).performClick();
		// the socket identified, the account view shown, the chat logged in (its services started)
		waitFor(() -> logins("13800000003") == logins + 1 && account.findViewById(R.id.loginbtn) == null
				&& shadowOf(main.getApplication()).peekNextStartedService() != null);

		// Phone type "3" is the row the dialog test expects to be shown as "Android手机".
		WebSocketClient other = otherPhone("13800000003", "3");
		// Passing null accepts any dialog with the expected title, since none was shown before in
		// this test.
		AlertDialog dialog = waitForDialog(null);
		assertTrue(message(dialog).contains("在一台Android手机上登录"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button posted to the main looper before the view is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(account.findViewById(R.id.loginbtn));
		assertEquals("13800000003", ((EditText) account.findViewById(R.id.teledt)).getText().toString());
		// The stored "logged" flag reads "0" after the forced logout.
		assertEquals("0", Account.getSharedPreOfLogin(account).getString("logged", ""));
		other.closeBlocking();
	}

	/** Device names by phone type; a notification only when Home was pressed or the screen is off. */
	@Test
	public void dialogNamesThePhoneAndNotifiesOnlyInBackgroundOrScreenOff() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		showsOnTop(activity);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The columns are phone type, expected device name, home pressed, screen on, and whether a
		// notification is expected. For example, row "2" has home not pressed but the screen off,
		// so one notification is expected; row "7" is an unknown type, and its raw value appears
		// in the text.
		Object[][] cases = { { "0", "iPad", false, true, false }, { "1", "iphone", true, true, true },
				{ "2", "iPod", false, false, true }, { "3", "Android手机", true, false, true }, { "7", "7", false, true, false } };
		AlertDialog last = null;
		for (int i = 0; i < cases.length; i++) {
			// Each case uses its own mobile, 13900000000 to 13900000004, so the login counts and
			// dialogs of one case cannot satisfy the waits of the next.
			String mobile = "1390000000" + i;
			MainActivity.homekey_clicked = (Boolean) cases[i][2];
			MainActivity.screen_on = (Boolean) cases[i][3];
			// Clearing notifications first means the size check below counts only this case's
			// notification.
			nm.cancelAll();
			int logins = logins(mobile);
			WebSocket.connectSocket(activity, mobile);
			waitFor(() -> logins(mobile) == logins + 1);
			WebSocketClient other = otherPhone(mobile, (String) cases[i][0]);
			// Passing the previous dialog forces the wait to see a new one rather than the one
			// still reported as latest.
			last = waitForDialog(last);
			assertTrue(message(last).contains("在一台" + cases[i][1] + "上登录"));
			assertEquals(cases[i][4], shadowOf(nm).size() == 1);
			other.closeBlocking();
		}
		// "返回" forgets the login
		last.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A null default would tell a missing key apart from one set to ""; the login is forgotten
		// by writing an empty mobile.
		assertEquals("", Account.getSharedPreOfLogin(activity).getString("mobileno", null));
	}

	/** An empty frame is answered with a type 2 receipt; quitting (type 3) makes the server drop the mobile. */
	@Test
	public void emptyFrameIsReceiptedAndQuitLeaves() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int logins = logins("13900000009");
		WebSocket.connectSocket(activity, "13900000009");
		waitFor(() -> logins("13900000009") == logins + 1);
		// Receipts are counted before the beat, so the wait below needs a rise caused by this
		// beat.
		int before = online().getJSONObject("13900000009").getInt("receipts");
		admin("beat");
		waitFor(() -> online().getJSONObject("13900000009").getInt("receipts") > before);
		// Quitting should make the server drop the mobile from its online table.
		WebSocket.Socket_exit(activity, "13900000009");
		waitFor(() -> !online().has("13900000009"));
	}

	private void showsOnTop(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, activity.getClass());
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/**
	 * The server's online table maps each mobile to an object that holds its receipt count.
	 */
	private static JSONObject online() throws Exception {
		return admin(null).getJSONObject("online");
	}

	private static int logins(String mobile) throws Exception {
		// optInt yields 0 for a mobile the server has never seen.
		return admin(null).getJSONObject("logins").optInt(mobile);
	}

	/** The push server's state, read on its /admin path (sending the command first, if any). */
	private static JSONObject admin(String command) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		WebSocketClient admin = connect("/admin", received);
		// The state is the first message the server pushes on connect, and it is read before any
		// command is sent. Callers therefore poll again to see a command's effect.
		JSONObject state = new JSONObject(received.poll(5, TimeUnit.SECONDS));
		if (command != null)
			admin.send(command);
		admin.closeBlocking();
		return state;
	}

	/** Another phone logs in as that mobile: answers the server's question. */
	private static WebSocketClient otherPhone(String mobile, String phoneType) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		WebSocketClient phone = connect("/push", received);
		// The server opens with a type "3" message, which this client answers with a type 1
		// identification.
		assertEquals("3", new JSONObject(received.poll(5, TimeUnit.SECONDS)).getString("type"));
		phone.send(new JSONObject().put("type", 1).put("fromUser", mobile).put("phoneType", phoneType)
				.put("mac", "other-phone").toString());
		// The connection stays open so the server keeps this phone logged in; the caller closes
		// it.
		return phone;
	}

	private static WebSocketClient connect(String path, final BlockingQueue<String> received) throws Exception {
		// Every text frame received is queued for the caller; open, close and error events are
		// ignored.
		WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8766" + path)) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
				received.add(message);
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception ex) {
			}
		};
		// connectBlocking returns false if the handshake fails, which fails the test here.
		assertTrue(client.connectBlocking());
		return client;
	}

	private static AlertDialog waitForDialog(AlertDialog previous) throws Exception {
		// The != test compares identity, so a new dialog is required even when its title matches
		// the previous one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
				&& "下线通知".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// counted in sleeps: Robolectric's sandbox fakes the clock
		for (int i = 0; !condition.call(); i++) {
			// With 750 tries of 20 ms sleeps, the wait gives up after about 15 seconds.
			assertTrue("timed out", i < 750);
			Thread.sleep(20);
			// Idling lets main-looper work posted by socket threads run before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
