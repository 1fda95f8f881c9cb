package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Starts the app at the account tab against the stub servers; waits for the app's HTTP threads. */
public abstract class AccountTestBase {
	/**
	 * The stub backend. The SMS outbox and the prometheus/ actions are paths under it.
	 */
	static final String BACKEND = "http://127.0.0.1:8765/";
	protected Context app;
	protected MainActivity main;

	@Before
	public void startServers() {
		StubServers.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	/** saves what a previous login left, as Account.saveLoginStatus does */
	protected void loggedInBefore(String mobile, String password) {
		// A previous login leaves "1" and the MD5 of the password, never the plain password.
		Account.saveLoginStatus(app, "1", mobile, Utils.MD5(password));
	}

	/** the launcher, then the account tab */
	protected Activity openAccountTab() throws Exception {
		// launch() marks the guide as seen, so the tabs open directly.
		main = AppStart.launch();
		return AppStart.openTab(main, "account");
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 300 times, 50 ms apart (about 15 s). Each idle runs the main-thread messages
		// that the app's HTTP threads posted.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		// One last check after the loop, so a condition met on the final pass still counts.
		assertTrue("timed out", done.call());
	}

	/** the activity the app asked to start next, started by the host */
	protected <T extends Activity> T startNext(Class<T> cls) {
		// Takes the next start asked for by any activity of the app. Each call consumes one
		// intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// On failure the message shows the intent, or "null" when nothing was started.
		assertTrue(String.valueOf(intent), intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		T started = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return started;
	}

	/**
	 * Hands what a finished activity set back to the tab that started it for a result, the way the
	 * framework's ActivityThread does (Robolectric's receiveResult skips ActivityGroup's routing to the tab).
	 */
	protected void returnResult(Activity finished, Activity tab) {
		// Finds the request code the tab used when it started this activity, as recorded for the
		// finished activity's intent.
		Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(
				((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
				"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, finished.getIntent()));
		// Dispatching through main with the tab's embedded ID lets ActivityGroup route the result
		// to that tab's onActivityResult.
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, ReflectionHelpers.getField(started, "requestCode")),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		idle();
	}

	/** the account view after a login (its menu button, no login button) */
	protected static Callable<Boolean> accountViewShown(final Activity account) {
		// After a login the login button is gone and the menu button is present.
		return () -> account.findViewById(R.id.loginbtn) == null && account.findViewById(R.id.menubtn) != null;
	}

	/** the menu button of the screen, then the menu it opens */
	protected static Dialog openMenu(Activity screen) {
		screen.findViewById(R.id.menubtn).performClick();
		idle();
		// The latest dialog is the menu that the click just opened.
		return ShadowDialog.getLatestDialog();
	}

	/** the code the backend's SMS outbox holds for that mobile */
	protected static String outbox(String mobile) throws Exception {
		try (InputStream in = new URL(BACKEND + "outbox?mobile=" + mobile).openStream()) {
			// The "\A" delimiter reads the whole body as one token, and trim drops a trailing
			// newline. An empty body throws NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
		}
	}

	/** a mobile the backend has not seen in this run */
	protected static String newMobile() {
		// "139" plus 8 digits gives an 11-digit mobile. For example, a nanoTime of
		// 12,345,678,901,234 gives 12,345,678,901 µs, then 45,678,901, then 13945678901. Values
		// repeat every 100 s, and two calls in the same microsecond collide.
		return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
	}

	/** a new user registered at the backend with password 123456 */
	protected static String freshUser() throws Exception {
		String mobile = newMobile();
		registerAtBackend(mobile, "123456");
		return mobile;
	}

	/** registers a mobile straight at the backend (the code read from its outbox) */
	protected static void registerAtBackend(String mobile, String password) throws Exception {
		// Asks for a code first, which the backend puts in the outbox read below.
		post("account/getValidateCode", new JSONObject().put("mobile", mobile).put("oprType", "0"));
		JSONObject answer = post("account/register", new JSONObject().put("mobile", mobile)
				.put("validateCode", outbox(mobile)).put("password", Utils.MD5(password)));
		// Only a status of "0" counts as registered.
		assertTrue(answer.toString(), "0".equals(answer.getString("status")));
	}

	protected static JSONObject post(String action, JSONObject json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + "prometheus/" + action).openConnection();
		c.setDoOutput(true);
		// setDoOutput makes this a POST. The body is a form field "par" plus the URL-encoded JSON.
		c.getOutputStream().write(("par=request-post&json=" + URLEncoder.encode(json.toString(), "UTF-8")).getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			// An answer other than 200 makes getInputStream throw an IOException.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
