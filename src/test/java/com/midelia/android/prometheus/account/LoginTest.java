package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

	/** mobile + password → logged in, business looked up, the account view replaces the login view. */
	@Test
	public void loginShowsTheAccount() throws Exception {
		final Activity account = openAccountTab();
		AppStart.logIn(account, "13800000001", "123456");
		final SharedPreferences login = Account.getSharedPreOfLogin(account);
		// Waits for both the business lookup (idcardno) and the login view being replaced.
		waitFor(() -> login.getString("idcardno", null) != null && account.findViewById(R.id.loginbtn) == null);
		assertEquals("1", login.getString("logged", ""));
		// Only the MD5 of the password is stored.
		assertEquals(Utils.MD5("123456"), login.getString("password", ""));
		assertEquals("110105198001011238", login.getString("idcardno", ""));
		assertNotNull(account.findViewById(R.id.menubtn));
	}

	/** The login keeps no plain password; a later start still logs in with what it keeps. */
	@Test
	public void loginKeepsNoPlainPassword() throws Exception {
		Activity account = openAccountTab();
		AppStart.logIn(account, "13800000001", "123456");
		waitFor(accountViewShown(account));
		assertFalse(Account.getSharedPreOfLogin(account).getAll().containsValue("123456"));
		// The second launch logs in from the stored state alone, with nothing typed.
		Activity again = openAccountTab();
		waitFor(accountViewShown(again));
	}

	/** Empty and 10-digit mobiles and an empty password are answered before asking; a wrong password by the server. */
	@Test
	public void badInputIsAnswered() throws Exception {
		final Activity account = openAccountTab();
		String[][] cases = { { "", "123456", "请输入手机号码" },
				{ "1380000000", "123456", account.getString(R.string.telephone_wrong) },
				{ "13800000001", "", "请输入密码" } };
		for (String[] c : cases) {
			// These cases are refused before any request is made, so the toast is there at once
			// with no waiting.
			AppStart.logIn(account, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// The mobile from the last case is still typed; only the password changes.
		type(account, R.id.loginpswedt, "1234567");
		account.findViewById(R.id.loginbtn).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(account.findViewById(R.id.loginbtn));
		// A refused login leaves "logged" unwritten.
		assertNull(Account.getSharedPreOfLogin(account).getString("logged", null));
	}
}
