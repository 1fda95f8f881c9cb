/*
 * Tests the change-password screen. It is reached from the account menu while logged in, and it
 * sends the old and new passwords. On success it stores the MD5 of the new one, which the server
 * then accepts at login. fill() types the three fields and presses OK, so each call is one
 * submission.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPswTest extends AccountTestBase {

	/** menu → change password: old + new twice → server and stored password changed. */
	@Test
	public void changePasswordFromMenu() throws Exception {
		String mobile = freshUser();
		loggedInBefore(mobile, "123456");
		Activity account = openAccountTab();
		waitFor(accountViewShown(account));
		openMenu(account).findViewById(R.id.resetpsw).performClick();
		final ResetPsw reset = startNext(ResetPsw.class);
		fill(reset, "123456", "new12345", "new12345");
		waitFor(reset::isFinishing);
		assertEquals(Utils.MD5("new12345"), Account.getSharedPreOfLogin(account).getString("password", ""));
		// Checks the server side too: logging in with the new hash answers status "0".
		JSONObject answer = post("account/login", new JSONObject().put("userName", mobile).put("password", Utils.MD5("new12345")));
		assertEquals("0", answer.getString("status"));
	}

	/** Each field is checked before asking; a wrong old password is refused by the server. */
	@Test
	public void fieldsAreChecked() throws Exception {
		loggedInBefore("13800000002", "123456");
		ResetPsw reset = Robolectric.buildActivity(ResetPsw.class).setup().get();
		// Rows follow the screen's local checks in order: old empty, new empty, new under six
		// characters, new of 31 characters, confirmation empty, mismatch.
		String[][] cases = { { "", "", "", "旧密码不能为空" }, { "123456", "", "", "新密码不能为空" },
				{ "123456", "abc12", "", "新密码长度必须为6位或以上，请重新输入" },
				{ "123456", "abcdefghij0123456789abcdefghij0", "", "您输入的新密码过长，请重新输入" },
				{ "123456", "abc123", "", "确认密码不能为空" }, { "123456", "abc123", "abc124", "两次输入的密码不一致，请您重新输入" } };
		for (String[] c : cases) {
			fill(reset, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		fill(reset, "1234567", "abc123", "abc123");
		// A wrong old password passes every local check and is refused only once the server
		// answers, hence the wait.
		waitFor(() -> "旧密码输入错误".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void fill(Activity reset, String old, String psw1, String psw2) {
		type(reset, R.id.pswedt_old, old);
		type(reset, R.id.pswedt01, psw1);
		type(reset, R.id.pswedt02, psw2);
		reset.findViewById(R.id.okbtn).performClick();
	}
}
