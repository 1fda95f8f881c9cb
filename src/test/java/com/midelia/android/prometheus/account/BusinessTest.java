/*
 * Checks the business part of the account tab against the stub backend's fixed customers. This
 * covers totals, the income count-up, the foldable business list with its detail screen, the
 * manager's contact and the unread badge. It also checks the panel offered when there is no
 * application, the two-decimal formatter, and the count-up timer's arithmetic. The timer is driven
 * tick by tick through reflection. The text helpers read a TextView's string from an activity's
 * decor view or from any view.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.financial.Apply;

import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends AccountTestBase {

	/** a customer with two businesses and an application sees totals, list, details, manager and unread count. */
	@Test
	public void customerSeesBusinessAndManager() throws Exception {
		final Activity account = openAccountTab();
		AppStart.logIn(account, "13800000001", "123456");
		waitFor(() -> account.findViewById(R.id.accountbuslist) != null
				&& ((ListView) account.findViewById(R.id.accountbuslist)).getAdapter() != null);
		ListView rows = (ListView) account.findViewById(R.id.accountbuslist);
		assertEquals("张伟，您的累计收益为：", text(account, R.id.nameinfo));
		assertEquals("当前账户总额为： 162320.75\n回收金额为：59120.00", text(account, R.id.allmoney));
		// Moves the main looper's clock two seconds ahead, so the count-up on moneyinfo has
		// settled on the final amount before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("￥  15970.50", text(account, R.id.moneyinfo));
		assertEquals("月息通", text(account, R.id.productType));
		assertEquals("*******0001\n申请于2013-06-18", text(account, R.id.applyDate));

		// The business list starts folded; add_finabtn unfolds it and reduce_finabtn folds it
		// again.
		assertEquals(View.GONE, rows.getVisibility());
		account.findViewById(R.id.add_finabtn).performClick();
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals("6850.50", text(rows.getAdapter().getView(0, null, rows), R.id.incomeTotal));
		// Clicks the second row; the detail screen is built from the intent the click recorded,
		// and its fields must match that row's loan.
		rows.performItemClick(null, 1, 1);
		AccountBussDetails details = startNext(AccountBussDetails.class);
		assertEquals("LD2011030900342", text(details, R.id.details01));
		assertEquals("50000.00", text(details, R.id.details03));
		assertEquals("2013-03-09 00:00:00", text(details, R.id.details07));
		account.findViewById(R.id.reduce_finabtn).performClick();
		assertEquals(View.GONE, rows.getVisibility());

		assertEquals("王丽", text(account, R.id.name));
		account.findViewById(R.id.mobileview).performClick();
		assertEquals("13911110001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The unread count is placed in the preferences first, so the handler message below has a
		// value to show.
		account.getSharedPreferences("eim_login_set", 0).edit().putInt("unread_msgnum", 2).commit();
		// Message 8 on the business's static UI handler must bring the unread count of 2 into
		// newmsgmount once the looper runs.
		AcountBusiness.UIHandler.sendEmptyMessage(8);
		idle();
		assertEquals("2", text(account, R.id.newmsgmount));
	}

	/** Without an application the apply panel shows and opens Apply; the state section folds and unfolds. */
	@Test
	public void noProductPanelOffersApply() throws Exception {
		// A bare activity hosts AcountBusiness's view directly, without the launcher or its tabs.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(AcountBusiness.getInstance(activity, "13800000002", 3).getView());
		final View noproduct = activity.findViewById(R.id.noproduct);
		waitFor(() -> "李娜，您的累计收益为：".equals(text(activity, R.id.nameinfo)));
		assertEquals(View.VISIBLE, noproduct.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.hasproduct).getVisibility());
		// reduce_statebtn and add_statebtn fold and unfold the state section, which here holds the
		// noproduct panel.
		activity.findViewById(R.id.reduce_statebtn).performClick();
		assertEquals(View.GONE, noproduct.getVisibility());
		activity.findViewById(R.id.add_statebtn).performClick();
		assertEquals(View.VISIBLE, noproduct.getVisibility());
		activity.findViewById(R.id.apply_btn).performClick();
		startNext(Apply.class);
	}

	/** Two decimals, cut rather than rounded. */
	@Test
	public void getFormatDoubleKeepsTwoDecimals() {
		// Trace: "6850.5" gains a zero, and "9120" gains ".00". "103200.758" keeps ".75", where
		// rounding would give ".76".
		assertEquals("6850.50", AccountBussDetails.getFormatDouble("6850.5"));
		assertEquals("9120.00", AccountBussDetails.getFormatDouble("9120"));
		assertEquals("103200.75", AccountBussDetails.getFormatDouble("103200.758"));
	}

	/** The count-up adds a fiftieth a tick, groups thousands by hand and ends on the server's figure. */
	@Test
	public void countUpGroupsThousands() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AcountBusiness business = AcountBusiness.getInstance(activity, "13800000003", 8);
		// First tick: a fiftieth of 1,234,567.89 is 24,691.3578, shown to two places as 24,691.36
		// with a comma added for thousands.
		CountDownTimer big = countUp(business, "1,234,567.89");
		big.onTick(0);
		assertEquals("￥  24,691.36", text(business.getView(), R.id.moneyinfo));
		// Forty more ticks make 41: 41 × 24,691.3578 = 1,012,345.6698, shown as 1,012,345.67, so
		// each step is computed from the total rather than summed from shown values.
		for (int i = 1; i < 41; i++) {
			big.onTick(0);
		}
		assertEquals("￥  1,012,345.67", text(business.getView(), R.id.moneyinfo));
		// onFinish shows the total string itself, not the last computed step.
		big.onFinish();
		assertEquals("￥  1,234,567.89", text(business.getView(), R.id.moneyinfo));
		// Small totals: 0.5 / 50 = 0.01, so even the first tick of half a unit shows a nonzero
		// cent.
		countUp(business, "0.5").onTick(0);
		assertEquals("￥  0.01", text(business.getView(), R.id.moneyinfo));
	}

	private static CountDownTimer countUp(AcountBusiness business, String total) throws Exception {
		// TimeCount is reached by its binary name with setAccessible; as an inner class its
		// constructor takes the enclosing AcountBusiness first, then two longs and the total
		// string.
		Constructor<?> timer = Class.forName(AcountBusiness.class.getName() + "$TimeCount")
				.getDeclaredConstructor(AcountBusiness.class, long.class, long.class, String.class);
		timer.setAccessible(true);
		return (CountDownTimer) timer.newInstance(business, 1500L, 30L, total);
	}

	/**
	 * Searching from the decor view finds the id anywhere in the activity's window.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
