/*
 * Drives the account tab into its error views. The cases are a stored login whose card the credit
 * system lacks, a wrong stored password, an unreachable backend, and a backend that accepts
 * connections but never answers. Each case is recognised by the drawable behind erroimg and by the
 * latest toast. Another test makes two non-200 requests before a normal login. The backend is
 * switched by overwriting HttpUtil's static BaseUrl.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.httputil.HttpUtil;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ErrorViewsTest extends AccountTestBase {

	@After
	public void backendAgain() {
		// Every test ends with BaseUrl null again, so an address set by checkNetworkError is not
		// left for the next test.
		ReflectionHelpers.setStaticField(HttpUtil.class, "BaseUrl", null);
	}

	/** a customer whose card the credit system lacks gets the error view; its call button and menu work. */
	@Test
	public void creditSystemErrorView() throws Exception {
		loggedInBefore("13800000004", "123456");
		final Activity account = openAccountTab();
		waitFor(() -> account.findViewById(R.id.callbtn) != null);
		account.findViewById(R.id.callbtn).performClick();
		// The call dialog's message must contain the service number held in Erro.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(Erro.servicehpone));
		Dialog menu = openMenu(account);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.resetpsw).getVisibility());
	}

	/** Back logged in: a refused password shows the service error; a refused connection and a silent server the network error. */
	@Test
	public void failedLoginsShowErrorViews() throws Exception {
		String mobile = freshUser();
		// The stored login carries the hash of a wrong password, so the tab's automatic login is
		// refused by the server.
		loggedInBefore(mobile, "wrong-password");
		Activity account = openAccountTab();
		waitFor(erroimg(account, R.drawable.net_erro_service));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

		// A port bound by the system and then closed has nothing listening, so connecting to it is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		checkNetworkError(mobile, "http://127.0.0.1:" + closed.getLocalPort() + "/prometheus/", "网络故障，请稍后再试");
		// This socket stays bound, so the system completes connections to it, but nothing reads or
		// answers; the client waits until it gives up.
		try (ServerSocket silent = new ServerSocket(0)) {
			checkNetworkError(mobile, "http://127.0.0.1:" + silent.getLocalPort() + "/prometheus/", "服务提交超时，请再次提交");
		}
	}

	/** Answers other than 200 leave the client's connections free: a login after two of them goes through. */
	@Test
	public void loginAfterServerErrors() throws Exception {
		Activity account = openAccountTab();
		// A path the backend does not serve answers with a non-200 status, for which getContent
		// returns null.
		assertNull(HttpUtil.getContent(account, "no/such", new JSONObject()));
		assertNull(HttpUtil.getContent(account, "no/such", new JSONObject()));
		AppStart.logIn(account, "13800000001", "123456");
		waitFor(accountViewShown(account));
	}

	private void checkNetworkError(String mobile, String baseUrl, String toast) throws Exception {
		ReflectionHelpers.setStaticField(HttpUtil.class, "BaseUrl", baseUrl);
		loggedInBefore(mobile, "123456");
		Activity account = openAccountTab();
		waitFor(erroimg(account, R.drawable.net_erro));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static java.util.concurrent.Callable<Boolean> erroimg(final Activity account, final int drawable) {
		return () -> {
			View img = account.findViewById(R.id.erroimg);
			// The two error kinds differ only in the resource the erroimg background was created
			// from.
			return img != null && shadowOf(img.getBackground()).getCreatedFromResId() == drawable;
		};
	}
}
