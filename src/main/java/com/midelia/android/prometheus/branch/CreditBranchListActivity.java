/*
 * Shows a paged list of branches from the account/getNetSite service, opens a tapped branch on a
 * map, and offers a call to the hotline. onCreate wires the views, empties the shared static list
 * and requests page 1. getListData runs the request on a worker thread, appends the parsed items
 * to branchListData, then sends mHandler 10 when there is data or 11 when the response is empty.
 * The handler works out the page count and calls fetchListData, which feeds the adapter or shows
 * the empty state, and MyScrollListener asks for the next page once the end of the list is
 * visible.
 */
package com.midelia.android.prometheus.branch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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

public class CreditBranchListActivity extends Activity{
	
	private String responseStr;
	
	/**
	 * Static, so it outlives this activity until initAdapter clears it; it gathers every loaded
	 * page and goes to MapActivity as Constants.branchList, indexed by the tapped row's position.
	 */
	public static List<BranchListDataItem> branchListData = new ArrayList<BranchListDataItem>();
	public CreditBranchListAdapter branchListAdapter = null;
	
	private BranchParse branchParse = new BranchParse();
	
	
	/**
	 * The 1-based page to request; the scroll listener raises it and handler case 11 lowers it
	 * again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Stays 0 until the first response arrives, so the scroll check (mCurrentPage+1)<=mTotalPage
	 * blocks paging before then.
	 */
	private int mTotalPage ;
	private JSONObject params;
	/**
	 * Set in getListData and cleared by fetchListData or by handler case 11, so the scroll
	 * listener never sends a second request while one is pending.
	 */
	private boolean isLoading = true;
	private ListView branchList;		
	private Button contactBtn;
	private ImageView noBranchImg;
	private ProgressDialog mProgressDlg;

	private static final String pageNum = "pageNo";
	private static final String pageSize = "pageSize";
	
	private static final String latitude = "y";
	private static final String longitude = "x";
			
	private static final String branchType = "netSiteType";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.branch_list_view);
		initContentView();
		// initContentView must run first, because initAdapter sets the adapter on branchList,
		// which is only assigned there.
		initAdapter();
		Constants.ifHaveData = true;
		try {
			getListData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	

	}

	
	public  void initContentView(){
		
		branchList = (ListView)findViewById(R.id.branchlist);
		branchList.setOnScrollListener(new MyScrollListener());
		branchList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(CreditBranchListActivity.this,MapActivity.class);
				i.putExtra("choseIndex", position);
				
				Log.v("数据长度", "leng:"+branchListData.size());
				Constants.branchList = branchListData;
				startActivity(i);
			}
			
		});
		contactBtn = (Button)findViewById(R.id.contactus);
		noBranchImg = (ImageView)findViewById(R.id.nobranchimg);
		contactBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
					showCallDialog("4001234567");
			}
		});
		
	}
	
	
	/**
	 * Built with the no-argument constructor in a field initializer, so it runs on the main
	 * thread's looper; the worker thread reaches the views only through its messages.
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Example: totalItem 23 gives 23%10 = 3 > 0, so 23/10+1 = 3 pages, while totalItem 20
			// gives exactly 2.
			case 10:
				// page count at 10 items per page
				if(branchParse.totalItem%10>0)
					mTotalPage = branchParse.totalItem/10+1;
				else
					mTotalPage = branchParse.totalItem/10;
				fetchListData();
				break;
			case 11:
				// Nothing came: the page is asked again on the next scroll, and a first page shows
				// the empty state.
				if (mCurrentPage > 1)
					mCurrentPage--;
				if (branchListData.isEmpty())
					fetchListData();
				isLoading = false;
			}
		}
		
	};
	
	public void getListData() throws JSONException{
		isLoading = true;
		SharedPreferences loginShared = this.getSharedPreferences("loginstatus",MODE_PRIVATE);
		String phoneNum = loginShared.getString("mobileno", "");
		
		// Longitude is sent under the key x and latitude under y, and the page size of 10 matches
		// the page-count arithmetic in mHandler.
		params= new JSONObject();
		params.put(branchType, "1");
		params.put(pageNum, mCurrentPage);
		params.put(pageSize, 10);
		// locData is dereferenced here, so it must be set before any page is requested.
		params.put(longitude, BranchTabMainActivity.locData.longitude);
		params.put(latitude, BranchTabMainActivity.locData.latitude);
		params.put("mobile", phoneNum);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				responseStr = HttpUtil.getContent(CreditBranchListActivity.this,"account/getNetSite",params);
				
				// A null or empty response sends 11, which frees the next scroll to ask again.
				if(responseStr!=null && !responseStr.equals("")){
			
					branchParse.parseResponse(responseStr);
					
					for(int i=0;i<branchParse.branchLists.size();i++){
						branchListData.add(branchParse.branchLists.get(i));
					}
					

					mHandler.sendEmptyMessage(10);
				}else{
					mHandler.sendEmptyMessage(11);
				}
					
			}
		}).start();
		
	}
	
	public void fetchListData(){
		// Items from any earlier page count as data; only when the static list is empty do the
		// contact button and image take the place of the list.
		if(!branchListData.isEmpty() && branchListData!=null){
			branchListAdapter.addBriefs(branchParse.branchLists);			
			
		}else{
			
			contactBtn.setVisibility(View.VISIBLE);
			noBranchImg.setVisibility(View.VISIBLE);
			branchList.setVisibility(View.GONE);
		}
		isLoading = false;
	}
	
	
	private class MyScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True once the last row is on screen: for example, first visible 5 plus 5 visible
			// against 10 total gives 10 >= 10.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			if (loadMore && !isLoading && Constants.ifHaveData && (mCurrentPage+1)<=mTotalPage) {
				mCurrentPage++;
				try {
					getListData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	public void initAdapter(){
		// Drops entries left in the static list by an earlier instance, so the list starts out as
		// empty as the new adapter.
		if(branchListData.size()>0)
			branchListData.clear();
		branchListAdapter = new CreditBranchListAdapter(this,false,R.layout.branchlist_adapter);		
		branchList.setAdapter(branchListAdapter);
	}

	
	private void showProgress(){
		
		// A null field means no dialog is showing; dismissProgress sets it back to null so the
		// next call can create a new dialog.
		if(mProgressDlg == null){
			
			mProgressDlg = ProgressDialog.show(this,"", "加载中,请稍候...");
		}
		
	}
	private void dismissProgress(){
		
		if(mProgressDlg != null){
			
			mProgressDlg.dismiss();
			
			mProgressDlg = null;
		}
	
	}
	
	public void showCallDialog(final String phone){
		AlertDialog.Builder dialog = new AlertDialog.Builder(CreditBranchListActivity.this);
		dialog.setTitle("提示");				
		dialog.setMessage("是否确认拨打示例公司客服热线："+phone);
		dialog.setPositiveButton("确认拨打", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// ACTION_CALL places the call directly once the user confirms.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone));
				startActivity(phoneIntent);
			}
				
		});
		dialog.setNegativeButton("取消拨打", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
				
		});
		
		dialog.show();				
		
	}
	
}
