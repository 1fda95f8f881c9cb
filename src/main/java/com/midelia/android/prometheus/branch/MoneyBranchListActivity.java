/*
 * Shows a paged list of nearby branches that grows as the user scrolls. getListData sends the
 * current page number, the location taken from BranchTabMainActivity and the stored mobile number
 * to "account/getNetSite" on a background thread. It appends each parsed page to the static
 * branchListData and reports back through mHandler, which computes the page count and hands the
 * page to the adapter. The isLoading flag and mCurrentPage are shared between this loader, the
 * handler and the scroll listener, so only one request runs at a time. Tapping a row passes its
 * position and the whole list to MapActivity.
 */
package com.midelia.android.prometheus.branch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.parsejson.BranchParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**  
 * @Description: 展示网点列表
 */
public class MoneyBranchListActivity extends Activity {
	
	private static final String branchType = "netSiteType";
	private static final String mapType = "mapType";
	private static final String pageNum = "pageNo";
	private static final String pageSize = "pageSize";
	private static final String longitude = "x";
	private static final String latitude = "y";
	private static final String mobile = "mobile";

	private JSONObject params;							//发送服务器请求参数
	private String responseStr;							//从服务器取得的响应报文	
	
	public MoneyBranchListAdapter branchListAdapter = null;				//网点列表适配器
	/**
	 * Static, so it outlives this activity; initAdapter clears it, and it keeps the same order as
	 * the adapter's rows, so a tapped position indexes it directly.
	 */
	public static List<BranchListDataItem> branchListData = new ArrayList<BranchListDataItem>();	
	
	private ListView branchList;
	private BranchParse branchParse = new BranchParse();
	private ProgressDialog mProgressDlg;

	private Button contactBtn;				// 联系我们 
	private ImageView noBranchImg;			// nobranch图片
	private LinearLayout buleLine; 			//蓝色线
	
	// 分页对象
	private int mCurrentPage = 1;
	private int mTotalPage;
	/**
	 * Starts true so the scroll listener cannot ask for a page before the first response arrives.
	 */
	private boolean isLoading = true;

	private String lon1;
	private String lat1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.branch_list_view);
		// Must run before initAdapter, which sets the adapter on the ListView found here.
		initContentView();
		initAdapter();
		// The scroll listener fetches further pages only while this shared flag is true.
		Constants.ifHaveData=true;
		try {
			getListData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void initContentView(){
		branchList= (ListView) findViewById(R.id.branchlist);				//找到ListView控件
		branchList.setOnScrollListener(new MyScrollListener());
		branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent i= new Intent(MoneyBranchListActivity.this,MapActivity.class);
				i.putExtra("choseIndex", position);
				// The position is only valid against this list because it and the adapter list get
				// the same pages in the same order.
				Constants.branchList=branchListData;
				startActivity(i);	
			}
		});

		contactBtn=(Button)findViewById(R.id.contactus);
		noBranchImg=(ImageView)findViewById(R.id.nobranchimg);
		buleLine=(LinearLayout)findViewById(R.id.buleline);

		contactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCallDialog("4000000000");
			}
		});		
		
	}	
	
	//配置参数并从服务器取得网点相关信息
	public void getListData() throws JSONException {		
		isLoading = true;
		// A missing stored number is sent as an empty string.
		SharedPreferences userInfo = getSharedPreferences("loginstatus",
				Context.MODE_PRIVATE);
		String phoneNum=userInfo.getString("mobileno", "");
		params = new JSONObject();
		params.put(branchType,"0");
		params.put(mapType,"01");
		params.put(pageNum,mCurrentPage);
		// The handler's page count divides by 10, so this size and that divisor must stay equal.
		params.put(pageSize,"10");	
		params.put(longitude,BranchTabMainActivity.locData.longitude);	//获得经度信息
		params.put(latitude,BranchTabMainActivity.locData.latitude);//获得纬度信息
		params.put(mobile,phoneNum);
		new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread; the result is only shown through mHandler, so the
				// views are touched on the UI thread.
				responseStr = HttpUtil.getContent(MoneyBranchListActivity.this,"account/getNetSite", params);
				if (responseStr != null && !responseStr.equals("")) {					

					branchParse.parseResponse(responseStr);
					for(int i=0;i<branchParse.branchLists.size();i++){
						branchListData.add(branchParse.branchLists.get(i));
					}
					mHandler.sendEmptyMessage(10);					
				}else{
					mHandler.sendEmptyMessage(11);
				}
				// Closes the loading dialog of BranchTabMainActivity once, for the first response
				// after a location load.
				if(Constants.ifLoadingLoc){
					Constants.ifLoadingLoc=false;
					dismissProgress();
				}
			}
		}).start();
		

	}
	
	//子线程通信
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:

					// Rounds up, for example 23 items give 23/10+1 = 3 pages and 20 items give 2.
					if(branchParse.totalItem % 10 > 0){
						mTotalPage = branchParse.totalItem / 10+1;
					}else{
						mTotalPage = branchParse.totalItem / 10;						
					}
					
					fetchListData();
				break;
			case 11:
				// Nothing came: the page is asked again on the next scroll, and a first page shows
				// the empty state.
				if (mCurrentPage > 1) {
					mCurrentPage--;
				}
				if (branchListData.isEmpty()) {
					fetchListData();
				}
				isLoading = false;
				break;
			}
		}
	};	
	
	//从服务器取得网点数据后进行相关的展示
	public void fetchListData(){
		if (branchListData.isEmpty() || branchListData == null) {		
			contactBtn.setVisibility(View.VISIBLE);
			noBranchImg.setVisibility(View.VISIBLE);
			buleLine.setVisibility(View.GONE);
			branchList.setVisibility(View.GONE);
		} else {
			buleLine.setVisibility(View.VISIBLE);
			// Adds only the newest page, because the adapter keeps its own copy of earlier pages.
			branchListAdapter.addBriefs(branchParse.branchLists);
		}		
		isLoading = false;
	}
	
	//列表初始化方法
	public void initAdapter() {
		// Empties rows left over from an earlier instance, since the list is static.
		if (branchListData.size() > 0) {
			branchListData.clear();
		}
		branchListAdapter = new MoneyBranchListAdapter(MoneyBranchListActivity.this, false,R.layout.branchlist_adapter);
		branchList.setAdapter(branchListAdapter);
	}
	
	//如果网络数据没有返回 显示进度条
	private void showProgress() {
		if (mProgressDlg == null) {
			mProgressDlg = ProgressDialog.show(this, "", "加载中,请稍候...");
		}
	}

	private void dismissProgress() {
		// Closes the dialog owned by BranchTabMainActivity, not mProgressDlg.
		if (BranchTabMainActivity.mProgressDlg != null) {
			BranchTabMainActivity.mProgressDlg.dismiss();
			BranchTabMainActivity.mProgressDlg = null;
		}
	}	
		
	/**
	 * 拨打电话对话框
	 */
	public void showCallDialog(final String phone) {
		new AlertDialog.Builder(MoneyBranchListActivity.this).setTitle("提示")
				.setMessage("是否确认拨打示例公司客服热线：" + phone)
				.setPositiveButton("确认拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phone));
						startActivity(phoneIntent);					
					}
				}).setNegativeButton("取消拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				}).show();
	}	
	
	//分页监听滑动方法
	private class MyScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
			// 判断是否滚动到底部
			boolean scrolledToLastItem = (firstVisibleItem + visibleItemCount >= totalItemCount) ? true : false;
			if (scrolledToLastItem) {
				if (!isLoading) {
					if(Constants.ifHaveData){
						// Asks for the next page only while it exists, so with 3 pages the scroll
						// on page 3 does nothing.
						if (mCurrentPage + 1 <= mTotalPage) {
							mCurrentPage++;	
							try {
								getListData();							
							} catch (JSONException e) {
								e.printStackTrace();
							}						
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
		
	}	
	
	/**
	 * Turns the point (lon, lat) into a radius and an angle. It nudges each by a small sine or
	 * cosine term based on x_pi, then converts back and adds fixed offsets of 0.0065 and 0.006.
	 * The results are stored as strings in lon1 and lat1.
	 */
	public void bdEncry ( double lat,double lon ) {	
        //声明所需变量  
        double  x_pi = 3.14159265358979324 * 3000.0 / 180.0;  
        double  x = lon, y = lat;  

        double  z = Math.sqrt( x * x + y * y ) + 0.00002 * Math.sin( y * x_pi );  
        double  theta = Math.atan2( y, x ) + 0.000003 * Math.cos( x * x_pi );  

        //计算出转换后的经纬度  
        double  bd_lon = z * Math.cos( theta ) + 0.0065;  
        double  bd_lat = z * Math.sin( theta ) + 0.006;  
        
        lon1 =Double.toString(bd_lon); 
        lat1 =Double.toString(bd_lat);
	}
	
}
