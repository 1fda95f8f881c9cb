/*
 * Resets a fresh user's password from the login view's "?" button and then logs in with the new
 * one. The reset screen is built from the recorded intent, and its code is read from the backend's
 * SMS outbox. Once the screen finishes, returnResult hands its result back to the account tab,
 * which must put the mobile back into the login field.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.midelia.android.prometheus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest extends AccountTestBase {

	/** "?" → code for the mobile → new password twice → back at the login view with the mobile, new password works. */
	@Test
	public void resetPasswordThenLogin() throws Exception {
		final String mobile = freshUser();
		final Activity account = openAccountTab();
		type(account, R.id.teledt, mobile);
		account.findViewById(R.id.question_bt).performClick();
		final FindPassword find = startNext(FindPassword.class);
		find.findViewById(R.id.getcodebtn).performClick();
		waitFor(() -> find.findViewById(R.id.registerview).isShown());
		type(find, R.id.codeedt, outbox(mobile));
		type(find, R.id.pswedt01, "new12345");
		type(find, R.id.pswedt02, "new12345");
		find.findViewById(R.id.okbtn).performClick();
		// Finishing is the reset screen's sign that the backend accepted the new password.
		waitFor(find::isFinishing);
		// Clearing the mobile first proves that the mobile shown afterwards comes from the
		// returned result.
		type(account, R.id.teledt, "");
		returnResult(find, account);
		assertEquals(mobile, ((EditText) account.findViewById(R.id.teledt)).getText().toString());
		type(account, R.id.loginpswedt, "new12345");
		account.findViewById(R.id.loginbtn).performClick();
		// The stored logged flag becoming "1" shows that the new password was accepted.
		waitFor(() -> "1".equals(Account.getSharedPreOfLogin(account).getString("logged", "")));
	}
}
