/*
 * Covers the apply form. Opened from the money tab while logged in, it shows the chosen product
 * and the stored mobile and lets the product be switched. It takes the city from a simulated GPS
 * fix and a geocoder answer, then submits to the stub server, after which a success dialog counts
 * down and closes the form. The located city is kept in a system property for the process, so
 * forgetCity() clears it before each test.
 */
package com.midelia.android.prometheus.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.httputil.HttpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Locale;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetCity() {
		// the app keeps the city it found for the rest of the process
		System.clearProperty("currentcity");
	}

	static Address address(String province, String city, String district) {
		Address address = new Address(Locale.CHINA);
		address.setAdminArea(province);
		address.setLocality(city);
		address.setSubLocality(district);
		return address;
	}

	/** The device gets a fix where its geocoder finds the address; answers the city Apply shows. */
	static String locate(Apply apply, Address found) throws InterruptedException {
		// The geocoder shadow answers any reverse lookup with just this address, so the fix's
		// coordinates only need to be plausible.
		shadowOf(apply.mBMapMan.getGeocoder()).setFromLocation(Collections.singletonList(found));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) apply.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TextView city = (TextView) apply.findViewById(R.id.citytxt);
		// ManageMoneyTest.waitFor returns silently on timeout, so a city that never appears comes
		// back as an empty string.
		ManageMoneyTest.waitFor(() -> city.getText().length() > 0);
		return city.getText().toString();
	}

	@Test
	public void appliesFromTheMoneyTabWhileLoggedIn() throws Exception {
		StubServers.ensureStarted();
		// Marks a user as logged in with a known number, which the form prefills.
		Account.getSharedPreOfLogin(app).edit().putString("logged", "1").putString("mobileno", "13800000003").commit();
		Activity money = AppStart.openTab(AppStart.launch(), "money");
		money.findViewById(R.id.product3_apply_btn).performClick();
		Apply apply = Robolectric.buildActivity(Apply.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView product = (TextView) apply.findViewById(R.id.protxt);
		assertEquals("季丰利", product.getText().toString());
		assertEquals("13800000003", ((TextView) apply.findViewById(R.id.phonetxt)).getText().toString());
		apply.findViewById(R.id.choicebtn).performClick();
		// Picking another product replaces the one carried in from the money tab.
		apply.findViewById(R.id.product04).performClick();
		assertEquals("年享富", product.getText().toString());
		assertEquals("杭州", locate(apply, address("浙江省", "杭州市", "西湖区")));

		apply.findViewById(R.id.submitbtn).performClick();
		ManageMoneyTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app).getNextStartedActivity();
		Activity done = Robolectric.buildActivity(ApplySucceedDailog.class, shown).setup().get();
		Button ok = (Button) done.findViewById(R.id.posbtn);
		// The OK button counts down in brackets from 7, and the dialog finishes itself after
		// showing 1.
		ManageMoneyTest.waitFor(() -> ok.getText().toString().endsWith(")"));
		assertEquals("确定(7)", ok.getText().toString());
		ManageMoneyTest.waitFor(() -> done.isFinishing());
		assertEquals("确定(1)", ok.getText().toString());
		// Feeds the dialog's result back to the form by hand; on receiving it, the form finishes.
		shadowOf(apply).receiveResult(shown, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		assertTrue(apply.isFinishing());

		JSONObject asked = new JSONObject().put("mobile", "13800000003").put("businessType", "0");
		// Reads back the stored application: the switched product, with today's date at the start
		// of applyDate.
		JSONObject business = new JSONObject(HttpUtil.getContent(apply, "credit/queryBusiness", asked));
		assertEquals("年享富", business.getString("productType"));
		assertTrue(business.getString("applyDate").startsWith(LocalDate.now().toString()));
	}

	@Test
	public void cityIsTheNameBeforeShiAfterAnyProvinceAndIsKept() throws InterruptedException {
		Apply zhejiang = Robolectric.buildActivity(Apply.class).setup().get();
		// The city shown is the locality with its trailing 市 dropped, so 杭州市 gives 杭州.
		assertEquals("杭州", locate(zhejiang, address("浙江省", "杭州市", "西湖区")));
		// found: no more locating
		LocationManager device = (LocationManager) zhejiang.getSystemService(Context.LOCATION_SERVICE);
		// Once a city is found, the form unregisters its location listener.
		assertTrue(shadowOf(device).getLocationUpdateListeners().isEmpty());

		// Clearing the property makes the next form locate again; when province and city are both
		// 上海市, the result is still 上海.
		System.clearProperty("currentcity");
		Apply shanghai = Robolectric.buildActivity(Apply.class).setup().get();
		assertEquals("上海", locate(shanghai, address("上海市", "上海市", "浦东新区")));
		Apply later = Robolectric.buildActivity(Apply.class).setup().get();
		// A form built afterwards shows the kept city without any new fix.
		assertEquals("上海", ((TextView) later.findViewById(R.id.citytxt)).getText().toString());
	}

	@Test
	public void loggedOutApplyAsksForAnElevenDigitMobile() {
		// While logged out, the form leaves the mobile empty even though a number is stored.
		Account.getSharedPreOfLogin(app).edit().putString("logged", "0").putString("mobileno", "13800000003").commit();
		Apply apply = Robolectric.buildActivity(Apply.class).setup().get();
		TextView mobile = (TextView) apply.findViewById(R.id.phonetxt);
		assertEquals("", mobile.getText().toString());
		apply.findViewById(R.id.submitbtn).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		mobile.setText("1380000000");
		apply.findViewById(R.id.submitbtn).performClick();
		assertEquals(apply.getString(R.string.telephone_wrong), ShadowToast.getTextOfLatestToast());
	}
}
