/*
 * Lists branches on a two-page ViewPager, with page 0 and page 1 fed by two static lists. Loading
 * is driven by location. onCreate starts a location client, and the first fix posts message 1. The
 * handler then fetches the page 0 list (netSiteType "0") on a worker thread, which posts 10 on a
 * non-empty response. Message 10 fetches the page 1 list ("1"), whose thread always posts 12 so
 * the pager is rebuilt with the new lists. The two buttons switch pages and the back button
 * finishes the activity.
 */
package com.midelia.android.prometheus.branch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.parsejson.BranchParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BranchListActivity extends Activity {
	private static String TAG = "BranchListActivity ";

	public View view;
	public Context mcontext;
	public Button backBtn, creditBranchBtn, moneyBranchBtn;
	public ListView branchListview;

	private ViewPager listPager;
	private List<View> listViews;

	private BranchParse branchParse = new BranchParse();
	private BranchParse creditBranchParse = new BranchParse();
	public int whichList = 0;
	public int whichBranch = 0;
	public MoneyBranchListAdapter branchListAdapter = null;
	public BranchPagerAdapter branchPagerAdapter = null;

	/**
	 * Static, so the contents outlive this activity instance; the fetch threads replace these
	 * references with the parsed lists rather than filling them in place.
	 */
	public static List<BranchListDataItem> branchListData = new ArrayList<BranchListDataItem>();
	public static List<BranchListDataItem> creditBrachListData = new ArrayList<BranchListDataItem>();

	private static final String branchType = "netSiteType";
	private static final String pageNum = "pageNo";
	private static final String pageSize = "pageSize";

	/**
	 * Request keys: "x" carries longitude and "y" latitude.
	 */
	private static final String longitude = "x";
	private static final String latitude = "y";

	private JSONObject params;
	private String responseStr;
	private ProgressDialog mProgressDlg;

	private int offset = 0;
	private int currIndex = 0;
	private int bmpW;

	LocationClient mLocClient;

	/**
	 * Created in getLocationInfo and filled by the listener; both fetch methods read it, so they
	 * run only after a fix has arrived.
	 */
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext)
				.inflate(R.layout.branchlist, null);

		setContentView(view);
		// The pager is built right after with whatever the static lists hold now, possibly empty;
		// message 12 rebuilds it once data has loaded.
		getLocationInfo();
		initContentView();
	}

	private void initContentView() {
		initBranchListViewPager();
		backBtn = (Button) findViewById(R.id.backbtn);
		creditBranchBtn = (Button) findViewById(R.id.creditbranchbtn);
		moneyBranchBtn = (Button) findViewById(R.id.moneybranchbtn);
		setBtnBackG(0);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BranchListActivity.this.finish();
			}
		});
		branchListview = (ListView) findViewById(R.id.branchlist);
		creditBranchBtn.setOnClickListener(new BranchBtnOnClickListener(1));
		moneyBranchBtn.setOnClickListener(new BranchBtnOnClickListener(0));

	}

	/**
	 * Each button carries a fixed page index (credit button 1, money button 0); onPageSelected
	 * then updates the tab state.
	 */
	public class BranchBtnOnClickListener implements View.OnClickListener {
		private int index = 0;

		public BranchBtnOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			listPager.setCurrentItem(index);
		}
	}

	/**
	 * Runs at start and again on message 12. A new adapter is needed each time because the adapter
	 * keeps the list references passed here, and the fetch threads assign new list objects to the
	 * static fields.
	 */
	public void initBranchListViewPager() {
		listPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.branch_list_pagerview, null));
		listViews.add(mInflater.inflate(R.layout.branch_list_pagerview, null));
		branchPagerAdapter = new BranchPagerAdapter(listViews, this,
				branchListData, creditBrachListData);
		listPager.setAdapter(branchPagerAdapter);
		listPager.setCurrentItem(0);
		currIndex = 0;
		listPager.setOnPageChangeListener(new BranchOnPageChangeListener());
	}

	public class BranchOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Evaluated once when the listener is constructed, from offset and bmpW as they stand
		 * then; for example, offset 10 and bmpW 100 give one = 120 and two = 240.
		 */
		int one = offset * 2 + bmpW;
		int two = one * 2;

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Picks a slide from the previous tab position to the selected one, then records the
		 * position in currIndex, Constants.curListPager and whichList. Only cases 0 and 1 exist
		 * because the pager holds two pages.
		 */
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			}
			currIndex = position;
			Constants.curListPager = position;
			setBtnBackG(currIndex);
			whichList = currIndex;

			animation.setFillAfter(true);
			animation.setDuration(300);
		}

	}

	public void setBtnBackG(int index) {
	}

	/**
	 * Created as a field on the UI thread, so handleMessage runs there while the worker threads
	 * post to it: 1 fetches the first list, 10 the second, and 12 rebuilds the pager.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				try {
					getMoneyListData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 10:
				try {
					Log.i(TAG, "理财网点信息获取完毕");
					getCreditListData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 12:
				initBranchListViewPager();
				break;
			}
		};
	};

	/**
	 * Only the HTTP call and parsing run on the new thread. Message 10 is sent only for a
	 * non-null, non-empty response, so a failed first request stops the chain before the second
	 * list is requested.
	 */
	private void getMoneyListData() throws JSONException {
		params = new JSONObject();
		params.put(branchType, "0");
		params.put(branchType, "0");
		params.put(pageNum, "0");
		params.put(pageSize, "20");
		params.put("x", locData.longitude);
		params.put("y", locData.latitude);

		new Thread(new Runnable() {

			public void run() {
				// params and responseStr are fields shared with getCreditListData; that method
				// runs only after message 10, which this thread sends once it has finished with
				// them.
				responseStr = HttpUtil.getContent(BranchListActivity.this,
						"account/getNetSite", params);

				if (responseStr != null && !responseStr.equals("")) {
					branchParse.parseResponse(responseStr);
					branchListData = branchParse.branchLists;
					mHandler.sendEmptyMessage(10);
				}

			}

		}).start();

	}

	private void getCreditListData() throws JSONException {
		params = new JSONObject();
		params.put(branchType, "1");
		params.put(pageNum, "0");
		params.put(pageSize, "20");
		params.put(longitude, locData.longitude);
		params.put(latitude, locData.latitude);

		new Thread(new Runnable() {

			public void run() {
				responseStr = HttpUtil.getContent(BranchListActivity.this,
						"account/getNetSite", params);

				if (responseStr != null && !responseStr.equals("")) {
					creditBranchParse.parseResponse(responseStr);
					creditBrachListData = creditBranchParse.branchLists;
				}
				// Sent whether or not the response had content, so the pager is rebuilt even when
				// the page 1 request yields nothing.
				mHandler.sendEmptyMessage(12);

			}

		}).start();

	}

	/**
	 * Requests bd09ll coordinates with a 1000 ms scan span, so the listener is called for each fix
	 * until the client is stopped.
	 */
	public void getLocationInfo() {
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

	}

	@Override
	protected void onDestroy() {
		// Stopping the client keeps the listener from firing and posting to the handler after the
		// activity is destroyed.
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * Set on the first fix so that only that fix starts loading; later fixes just refresh locData.
	 */
	public boolean isFirst = false;

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		public void onReceiveLocation(BDLocation location) {
			// A null location is ignored and leaves locData unchanged.
			if (location == null)
				return;

			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();

			Log.v(TAG, "获取到定位信息：" + locData.latitude + " " + locData.longitude);

			if (!isFirst) {
				mHandler.sendEmptyMessage(1);
				isFirst = true;
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
