/*
 * Exercises the branch finder against the stub server, with the device given a fixed GPS position.
 * The tests cover the tabbed money and credit lists, paging as a list is scrolled to its end, the
 * call and map actions on a row, the empty state, retry after a failed page, and the pager-based
 * variant, including how it stops location updates. Private list state is read by reflection
 * through field(). Rows are built straight from the adapter. waitFor() polls the main looper,
 * because loads complete on other threads.
 */
package com.midelia.android.prometheus.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.parsejson.BranchParse;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BranchTest {
	private Application app;

	@Before
	public void setUp() {
		StubServers.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// the device stands at the 国贸 branch in Beijing
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS and sets the position the shadow location manager reports before any
		// activity asks for it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9093);
		here.setLongitude(116.4612);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	@Test
	public void branchesTabListsNearestBranchesCallsAndMaps() throws Exception {
		MainActivity main = AppStart.launch();
		main.getTabHost().setCurrentTabByTag("branch");
		main.getLocalActivityManager().getActivity("branch").findViewById(R.id.morewebbtn).performClick();
		BranchTabMainActivity tabs = startNext(BranchTabMainActivity.class);

		MoneyBranchListActivity money = (MoneyBranchListActivity) tabs.getLocalActivityManager().getActivity("money");
		waitFor(() -> money.branchListAdapter.getCount() == 10);
		// The static progress dialog is cleared once locating is done.
		assertNull("locating dialog closed", BranchTabMainActivity.mProgressDlg);
		ListView list = (ListView) money.findViewById(R.id.branchlist);
		View row = row(list, 0);
		assertEquals("示例财富北京国贸营业部", text(row, R.id.center_name));
		// Distances show in km with two decimals; the first row is the branch at the device's own
		// position.
		assertEquals("0.00km", text(row, R.id.distance));
		assertEquals("8.50km", text(row(list, 1), R.id.distance));

		// call a branch: after the confirmation the phone calls its number
		row.findViewById(R.id.center_contact).performClick();
		// Confirming the dialog dials the branch's number as a tel: URI.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("tel:010-65000001", shadowOf(app).getNextStartedActivity().getDataString());

		list.performItemClick(row(list, 1), 1, 1);
		MapActivity map = startNext(MapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// The map's first child is the marker label, with the branch name and address on separate
		// lines.
		String marker = ((TextView) mapView.getChildAt(0)).getText().toString();
		assertTrue(marker, marker.startsWith("示例财富北京金融街营业部\n北京市西城区金融大街7号"));

		scrollToEnd(list);
		waitFor(() -> money.branchListAdapter.getCount() == 20);

		tabs.getTabHost().setCurrentTab(1);
		CreditBranchListActivity credit = (CreditBranchListActivity) tabs.getLocalActivityManager().getActivity("credit");
		waitFor(() -> credit.branchListAdapter.getCount() == 3);
		assertEquals("示例信贷北京朝阳服务中心", text(row((ListView) credit.findViewById(R.id.branchlist), 0), R.id.center_name));
	}

	@Test
	public void pagesFollowTheTotalAndOneLoadRunsAtATime() throws Exception {
		MoneyBranchListActivity money = moneyListHere();
		ListView list = (ListView) money.findViewById(R.id.branchlist);
		scrollToEnd(list);
		// A second scroll while page 2 is still loading must not move on to page 3.
		scrollToEnd(list); // while page 2 loads
		assertEquals(2, field(money, "mCurrentPage"));
		waitFor(() -> money.branchListAdapter.getCount() == 20);

		BranchParse parse = (BranchParse) field(money, "branchParse");
		// Pairs of total items and expected page count, at 10 per page: 25 rounds up to 3, 20
		// gives 2, and 0 gives 0.
		int[][] totalPages = { { 25, 3 }, { 20, 2 }, { 0, 0 } };
		for (int[] c : totalPages) {
			parse.totalItem = c[0];
			money.mHandler.handleMessage(Message.obtain(money.mHandler, 10));
			assertEquals(c[1], field(money, "mTotalPage"));
		}
	}

	@Test
	public void noBranchesShowsContactButtonAndImage() throws Exception {
		MoneyBranchListActivity money = moneyListHere();
		// Emptying the shared static list and refetching takes the empty-state path.
		MoneyBranchListActivity.branchListData.clear();
		money.fetchListData();
		assertEquals(View.GONE, money.findViewById(R.id.branchlist).getVisibility());
		assertEquals(View.VISIBLE, money.findViewById(R.id.nobranchimg).getVisibility());
		money.findViewById(R.id.contactus).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void branchWithoutPhoneOffersNoCall() {
		BranchParse parse = new BranchParse();
		// distance is in metres, so 1500 shows as 1.50km; contact is null, so no call dialog may
		// open.
		parse.parseResponse("{\"status\":\"0\",\"totalItem\":1,\"netSiteList\":[{\"centerName\":\"无电话网点\","
				+ "\"addr\":\"某路1号\",\"contact\":null,\"distance\":1500,\"x\":116.4,\"y\":39.9}]}");
		MoneyBranchListAdapter adapter = new MoneyBranchListAdapter(app, false, R.layout.branchlist_adapter);
		adapter.addBriefs(parse.branchLists);
		View row = adapter.getView(0, null, null);
		assertEquals("1.50km", text(row, R.id.distance));
		row.findViewById(R.id.center_contact).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pagerVariantShowsBothLists() throws Exception {
		BranchListActivity pager = Robolectric.buildActivity(BranchListActivity.class).setup().get();
		waitFor(() -> page(pager, 1).getAdapter() != null && page(pager, 1).getAdapter().getCount() == 3);
		assertEquals(20, page(pager, 0).getAdapter().getCount());
		assertEquals("示例财富北京国贸营业部", text(row(page(pager, 0), 0), R.id.center_name));
		assertEquals("示例信贷北京朝阳服务中心", text(row(page(pager, 1), 0), R.id.center_name));
	}

	@Test
	public void pagerVariantStopsLocatingWhenLeft() throws Exception {
		ActivityController<BranchListActivity> c = Robolectric.buildActivity(BranchListActivity.class).setup();
		waitFor(() -> page(c.get(), 1).getAdapter() != null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// While running, one GPS request is registered; after destroy none remain.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		c.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** a failed page is asked again on the next scroll; a failed first page shows the empty state */
	@Test
	public void failedPageIsAskedAgain() throws Exception {
		MoneyBranchListActivity money = moneyListHere();
		ListView list = (ListView) money.findViewById(R.id.branchlist);
		// Binding port 0 and then closing it yields a local port nothing listens on, so requests
		// sent there fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			ReflectionHelpers.setStaticField(HttpUtil.class, "BaseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/prometheus/");
			scrollToEnd(list);
			// The failed page must clear the loading flag, or the later scroll could not ask
			// again.
			waitFor(() -> !(Boolean) field(money, "isLoading"));
			CreditBranchListActivity credit = Robolectric.buildActivity(CreditBranchListActivity.class).setup().get();
			waitFor(() -> credit.findViewById(R.id.nobranchimg).getVisibility() == View.VISIBLE);
		} finally {
			// Resets the static field whatever happens inside the try.
			ReflectionHelpers.setStaticField(HttpUtil.class, "BaseUrl", null);
		}
		// With requests reaching the stub server again, the same scroll fetches the failed page
		// and the count reaches 20.
		scrollToEnd(list);
		waitFor(() -> money.branchListAdapter.getCount() == 20);
	}

	private static ListView page(BranchListActivity pager, int i) {
		return (ListView) pager.branchPagerAdapter.mListViews.get(i).findViewById(R.id.branchlist);
	}

	/** the money list as the tab host starts it, with the device's position */
	private MoneyBranchListActivity moneyListHere() throws Exception {
		// Fills the static position the tab host would set, with the same coordinates as the
		// simulated fix.
		BranchTabMainActivity.locData = new LocationData();
		BranchTabMainActivity.locData.latitude = 39.9093;
		BranchTabMainActivity.locData.longitude = 116.4612;
		MoneyBranchListActivity money = Robolectric.buildActivity(MoneyBranchListActivity.class).setup().get();
		waitFor(() -> money.branchListAdapter.getCount() == 10);
		return money;
	}

	private static View row(ListView list, int i) {
		// A null convert view makes the adapter inflate a fresh row, so no list layout is needed.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** the user scrolls the list to its last row */
	private static void scrollToEnd(ListView list) {
		// Selects the last row, then forces a measure and layout at a fixed 480×800, so the list
		// really moves to its end as a user scroll would.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper between checks;
		// the final assertion fails the test on timeout.
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.call());
	}

	private <T extends Activity> T startNext(Class<T> cls) {
		// Takes and removes the next started intent, checks that it targets cls, and builds that
		// activity with the same intent so its extras arrive.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}
}
