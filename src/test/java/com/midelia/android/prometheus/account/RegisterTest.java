/*
 * Walks registration from the account tab against the stub server. The mobile typed on the account
 * screen carries into the register screen, and the code read back through the inherited outbox
 * helper completes sign-up. The result handed back leaves the account screen logged in, with the
 * number and the MD5 of the password stored. A second test feeds invalid input row by row and
 * matches each toast.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountTestBase {

	/** agree, code from the SMS outbox, password twice → back in Account logged in as the new user. */
	@Test
	public void registerLogsTheNewUserIn() throws Exception {
		final Activity account = openAccountTab();
		String mobile = newMobile();
		type(account, R.id.teledt, mobile);
		account.findViewById(R.id.registerbtn).performClick();
		final Register register = startNext(Register.class);
		assertEquals(mobile, ((EditText) register.findViewById(R.id.teledt)).getText().toString());
		register.findViewById(R.id.agreebtn).performClick();
		register.findViewById(R.id.getcodebtn).performClick();
		// The register form only appears once the get-code request has been answered, so it is
		// polled for.
		waitFor(() -> register.findViewById(R.id.registerview).isShown());
		type(register, R.id.codeedt, outbox(mobile));
		type(register, R.id.pswedt01, "abc12345");
		type(register, R.id.pswedt02, "abc12345");
		register.findViewById(R.id.registerbtn).performClick();
		waitFor(register::isFinishing);
		// Hands the finished register screen's result to the account screen, which only then shows
		// the logged-in view.
		returnResult(register, account);
		waitFor(accountViewShown(account));
		SharedPreferences login = Account.getSharedPreOfLogin(account);
		assertEquals("1", login.getString("logged", ""));
		assertEquals(mobile, login.getString("mobileno", ""));
		assertEquals(Utils.MD5("abc12345"), login.getString("password", ""));
	}

	/** Get-code needs the agreement and a new 11-digit mobile; the register page checks code and passwords. */
	@Test
	public void fieldsAreChecked() throws Exception {
		openAccountTab().findViewById(R.id.registerbtn).performClick();
		final Register register = startNext(Register.class);
		// Get-code stays disabled until the agreement is accepted.
		assertFalse(register.findViewById(R.id.getcodebtn).isEnabled());
		register.findViewById(R.id.agreebtn).performClick();
		String[][] mobiles = { { "", "请输入手机号码" }, { "1380000000a", "手机号码只能输入数字,请重新输入" },
				{ "1380000000", register.getString(R.string.telephone_wrong) } };
		for (String[] c : mobiles) {
			type(register, R.id.teledt, c[0]);
			register.findViewById(R.id.getcodebtn).performClick();
			// The typed number doubles as the failure message, so a failing row names itself.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		// This number is expected to be registered already; the refusal arrives only after the
		// server answers.
		type(register, R.id.teledt, "13800000001");
		register.findViewById(R.id.getcodebtn).performClick();
		waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));

		type(register, R.id.teledt, newMobile());
		register.findViewById(R.id.getcodebtn).performClick();
		waitFor(() -> register.findViewById(R.id.registerview).isShown());
		// Each row fixes the field the previous row failed on, which pins the order of checks:
		// code empty, non-digit, not four digits, password empty, under six characters, 31
		// characters too long, confirmation empty, mismatch.
		String[][] pages = { { "", "", "", "验证码不能为空" }, { "12a4", "", "", "验证码为数字" },
				{ "123", "", "", "验证码为4位数字，请重新输入" }, { "1234", "", "", "密码不能为空" },
				{ "1234", "abc12", "", "密码长度必须为6位或以上，请重新输入" },
				{ "1234", "abcdefghij0123456789abcdefghij0", "", "您输入的密码过长，请重新输入" },
				{ "1234", "abc123", "", "确认密码不能为空" }, { "1234", "abc123", "abc124", "两次输入的密码不一致，请您重新输入" } };
		for (String[] c : pages) {
			type(register, R.id.codeedt, c[0]);
			type(register, R.id.pswedt01, c[1]);
			type(register, R.id.pswedt02, c[2]);
			register.findViewById(R.id.registerbtn).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
	}
}
