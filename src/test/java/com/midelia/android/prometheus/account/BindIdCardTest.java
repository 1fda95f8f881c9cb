/*
 * Binds an ID card for a freshly registered user through the account tab. After login the bind
 * button appears, and the bind screen shows the user's mobile. A name that does not match the card
 * number is refused with a toast while the screen stays open. The matching name closes the screen,
 * and the account view then greets the bound name.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindIdCardTest extends AccountTestBase {

	/** a new user binds a typed card; a wrong name is refused, the right one shows the customer's business. */
	@Test
	public void bindingShowsTheCustomersBusiness() throws Exception {
		String mobile = newMobile();
		registerAtBackend(mobile, "123456");
		final Activity account = openAccountTab();
		AppStart.logIn(account, mobile, "123456");
		// Login runs on the app's HTTP threads, so the test polls until the bind button is both
		// present and shown.
		waitFor(() -> account.findViewById(R.id.gotobind) != null && account.findViewById(R.id.gotobind).isShown());
		account.findViewById(R.id.gotobind).performClick();
		final BindIdCard bind = startNext(BindIdCard.class);
		assertEquals(mobile, BusinessTest.text(bind, R.id.phonetxt));

		type(bind, R.id.nameedt, "王小芳");
		type(bind, R.id.numberedt, "44010619900320345x");
		bind.findViewById(R.id.submitbtn).performClick();
		waitFor(() -> "身份证号与姓名不符，绑定失败".equals(ShadowToast.getTextOfLatestToast()));
		// A refused binding must leave the bind screen open for another try.
		assertFalse(bind.isFinishing());
		type(bind, R.id.nameedt, "王芳");
		bind.findViewById(R.id.submitbtn).performClick();
		// Finishing is the bind screen's sign of success; the account tab's greeting is then
		// polled until it shows the bound name.
		waitFor(() -> bind.isFinishing());
		waitFor(() -> account.findViewById(R.id.nameinfo) != null
				&& "王芳，您的累计收益为：".equals(BusinessTest.text(account, R.id.nameinfo)));
	}
}
