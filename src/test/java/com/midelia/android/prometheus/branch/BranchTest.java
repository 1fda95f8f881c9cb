package com.midelia.android.prometheus.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BranchTest {
	private Application app;

	@Before
	public void setUp() {
		StubServers.ensureStarted(); org.robolectric.shadows.ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("usetime", 0).edit().putInt("usetime", 1).commit();
		// the money tab's beep: the device's media player knows the sound
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// the device stands at the 国贸 branch in Beijing
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9093);
		here.setLongitude(116.4612);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	@Test
	public void branchesTabListsNearestBranchesCallsAndMaps() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag("branch");
		main.getLocalActivityManager().getActivity("branch").findViewById(R.id.morewebbtn).performClick();
		BranchTabMainActivity tabs = startNext(BranchTabMainActivity.class);

		final MoneyBranchListActivity money = (MoneyBranchListActivity) tabs.getLocalActivityManager()
				.getActivity("money");
		waitFor(() -> money.branchListAdapter.getCount() == 10);
		assertNull(BranchTabMainActivity.mProgressDlg);
		ListView list = (ListView) money.findViewById(R.id.branchlist);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("示例财富北京国贸营业部", text(row, R.id.center_name));
		assertEquals("0.00km", text(row, R.id.distance));
		assertEquals("8.50km", text(list.getAdapter().getView(1, null, list), R.id.distance));

		// call a branch: confirm, the dialer is asked to call its number
		row.findViewById(R.id.center_contact).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("tel:010-65000001", call.getDataString());

		// the second row on the map
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		MapActivity map = startNext(MapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		String marker = ((TextView) mapView.getChildAt(0)).getText().toString();
		assertTrue(marker, marker.startsWith(text(list.getAdapter().getView(1, null, list), R.id.center_name)));

		// scrolling to the end loads the next page of 10, then the last 5
		scrollToEnd(list);
		waitFor(() -> money.branchListAdapter.getCount() == 20);
		scrollToEnd(list);
		waitFor(() -> money.branchListAdapter.getCount() == 25);

		tabs.getTabHost().setCurrentTab(1);
		final CreditBranchListActivity credit = (CreditBranchListActivity) tabs.getLocalActivityManager()
				.getActivity("credit");
		waitFor(() -> credit.branchListAdapter.getCount() == 3);
		assertEquals("示例信贷北京朝阳服务中心", credit.branchListAdapter.mList.get(0).getCenterName());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.call());
	}

	private <T extends Activity> T startNext(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}
}
