package com.midelia.android.prometheus.branch;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

/**
 * 网点列表: locates the user first, then hosts the money and credit branch lists as tabs. The
 * lists read locData when they are created and the money list closes mProgressDlg after its
 * first answer.
 */
public class BranchTabMainActivity extends TabActivity {
	/**
	 * Static so the list tabs can read it. getLocationInfo replaces it with a new object.
	 */
	public static LocationData locData = null;
	public static ProgressDialog mProgressDlg = null;

	private TabHost tabHost;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * The tabs are added once. Later fixes only update locData.
	 */
	private boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.branchtabmain);
		tabHost = getTabHost();
		Button backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// While locating, HttpUtil shows no dialog of its own: this one stays until the money
		// list has its first answer.
		Constants.ifLoadingLoc = true;
		mProgressDlg = ProgressDialog.show(this, "", "正在定位,请稍候...");
		getLocationInfo();
	}

	public void getLocationInfo() {
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Asks for Baidu's bd09ll latitude/longitude, the coordinate type the Baidu map uses.
		option.setCoorType("bd09ll");
		// Asks for a new fix every 1000 ms for as long as the client runs.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/** The lists are created only once a position is known, since they ask for it at once. */
	private void initTabs() {
		tabHost.addTab(tabHost.newTabSpec("money").setIndicator("理财网点")
				.setContent(new Intent(this, MoneyBranchListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("credit").setIndicator("信贷网点")
				.setContent(new Intent(this, CreditBranchListActivity.class)));
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onDestroy() {
		if (mLocClient != null) {
			// Stops the periodic fixes along with the activity.
			mLocClient.stop();
		}
		// Left before the money list answered: later requests show HttpUtil's dialog again.
		if (mProgressDlg != null) {
			Constants.ifLoadingLoc = false;
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数: every fix updates locData; the first one opens the lists.
	 */
	public class MyLocationListenner implements BDLocationListener {

		public void onReceiveLocation(BDLocation location) {
			// A null fix changes nothing and does not open the tabs.
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			if (!isFirst) {
				isFirst = true;
				initTabs();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
