/*
 * Collects a purchase request for one of five products and posts it to the server. initView reads
 * the chosen product index from the launching intent, prefills the phone number for a logged-in
 * user and wires a collapsible product picker. initMap fills the city from a process-wide system
 * property if one is set, or else from repeated location fixes reverse-geocoded through MKSearch.
 * On submit, applyBusiness checks the fields, builds a JSON body and sends it on a worker thread,
 * then on the UI thread opens ApplySucceedDailog on success or toasts the server message.
 */
package com.midelia.android.prometheus.financial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.httputil.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*申请购买*/
@SuppressLint("ResourceAsColor")
public class Apply extends Activity {
	/**
	 * Indexed by the "position" extra and by picker index, so it must keep the same length and
	 * order as itemid and itemtxtid.
	 */
	public static int[] products=new int[]{R.string.product01,R.string.product02,R.string.product03,R.string.product04,R.string.product05};

	private String TAG = "Apply";

	private Context mcontext;

	private EditText phoneedt;

	private TextView protxt,citytxt;
	
	private TextView calltxt;

	private LinearLayout applyPhone;
	
	private View choiceview,otherview;
	
	private ImageView choicebtn;
	
	private ImageView financimg,credimg;
	
	private int[] itemid=new int[]{R.id.product01,R.id.product02,R.id.product03,R.id.product04,R.id.product05};
	
	private int[] itemtxtid=new int[]{R.id.protxt01,R.id.protxt02,R.id.protxt03,R.id.protxt04,R.id.protxt05};
	
	/**
	 * Filled in initView from itemid and itemtxtid; onItemClick uses them to move the highlight.
	 */
	private View[] itemview=new View[itemid.length];
	
	private TextView[] itemtxtview=new TextView[itemid.length];
	
	/**
	 * Index of the highlighted picker item; onItemClick reads it to clear the old highlight before
	 * storing the new index.
	 */
	private int selectposition;
	
	/**
	 * Shown product name, read back from protxt, and sent as businessType.
	 */
	private String businesstype;
	
	 /**
	  * Built on the UI thread before the worker starts; results is written by the worker and read
	  * inside runOnUiThread.
	  */
	 private JSONObject params;
	 
	 private String results;
	 /**
	  * Created in initMap only when no cached city exists; the location listener sends each fix to
	  * it for reverse geocoding.
	  */
	 MKSearch mksearch;
	 
	 public class MyLocationListenner implements BDLocationListener {

			@Override
			public void onReceiveLocation(BDLocation bdlocation) {
				// 地图定位代码（获取经纬度）
				if (bdlocation != null) {						
				// Converts degrees to the integer microdegrees GeoPoint takes, e.g. 31.5 becomes
				// 31500000; the address comes back in onGetAddrResult.
				int lat = (int) (bdlocation.getLatitude() * 1E6);                 
				int lon = (int) (bdlocation.getLongitude() * 1E6);                 
				mksearch.reverseGeocode(new GeoPoint(lat, lon));
				}
			}				
		 
			@Override
			public void onReceivePoi(BDLocation arg0) {
				
			}
			 
		}

	 
	LocationClient mLocClient;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SysApplication.getInstance().addActivity(this);
		// Keeps the keyboard closed when the screen opens and resizes the layout when it does
		// appear.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Must exist before initMap, which hands it to MKSearch.init and starts it.
		mBMapMan=new BMapManager(getApplication());                             
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);                           
		
		mcontext = Apply.this;
		setContentView(R.layout.applyview);
		// initView runs first because initMap may write the city into citytxt.
		initView();
		initMap();
	}

	private void initView() {
		applyPhone=(LinearLayout)findViewById(R.id.applyphone);
		
		Button backbtn = (Button) findViewById(R.id.backbtn);
		Button submitbtn = (Button) findViewById(R.id.submitbtn);
		calltxt=(TextView) findViewById(R.id.calltxt);
		phoneedt=(EditText)findViewById(R.id.phonetxt);
		citytxt=(TextView)findViewById(R.id.citytxt);
		
		backbtn.setOnClickListener(new onBackClick());
		
		calltxt.setOnClickListener(new onCallClick());
		
		applyPhone.setOnClickListener(new onCallClick());
		
		submitbtn.setOnClickListener(new onSubmitClick());
		
		String loginstatus = Account.getSharedPreOfLogin(mcontext).getString("logged", "0");
		String mobile = Account.getSharedPreOfLogin(mcontext).getString("mobileno", "0");
		
        // The mobile number is prefilled only when the stored login flag is "1".
        if("1".equals(loginstatus)){
        	phoneedt.setText(mobile);
        }
		
		choiceview=(View)findViewById(R.id.choiceview);
		otherview=(View)findViewById(R.id.otherview);
		choicebtn=(ImageView)findViewById(R.id.choicebtn);
		
		choicebtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Toggles between the open picker and the rest of the form; the arrow points up
				// while the picker is open.
				if(choiceview.isShown()){
					choiceview.setVisibility(View.GONE);
					otherview.setVisibility(View.VISIBLE);
					choicebtn.setBackgroundResource(R.drawable.arrow_down);
				}else{
					choiceview.setVisibility(View.VISIBLE);
					otherview.setVisibility(View.GONE);
					choicebtn.setBackgroundResource(R.drawable.arrow_up);
				}
			}
		});
		
		// Defaults to 0 when absent; must lie in 0..4 because it indexes products and the picker
		// arrays.
		selectposition=getIntent().getIntExtra("position", 0);
		
		protxt =(TextView)findViewById(R.id.protxt);
		
		protxt.setText(products[selectposition]);
		
		// Takes the resolved string, so the server receives the product's display text rather than
		// a resource id.
		businesstype=protxt.getText().toString();
		
		// Each item gets a click handler that knows its own index; only the preselected one is
		// given the highlighted background here.
		for(int i=0;i<itemid.length;i++){
			View item =findViewById(itemid[i]);
			itemview[i]=item;
			
			itemtxtview[i]=(TextView)findViewById(itemtxtid[i]);
			
			item.setOnClickListener(new onItemClick(i));
			if(i==selectposition){
				item.setBackgroundResource(R.drawable.spinnerbg02);
				itemtxtview[i].setSelected(true);
			}
		}
		
	}
	
	class onBackClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
		
	}
	
	BMapManager mBMapMan=null;
	
	@Override
	protected void onDestroy() {
		// mLocClient is null when the city came from the cached property, because initMap then
		// skips the location setup.
		if (mLocClient != null)
			mLocClient.stop();
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onDestroy();
	}
	
	public void applyBusiness(String businessType, String mobile,String city){
		// Checks run in order, empty product, empty phone, then a length of exactly 11 characters,
		// and the first failure returns after a toast.
		if(businessType==null||businessType.length()==0){
			 Toast.makeText(mcontext, "业务类型为空", Toast.LENGTH_SHORT).show();
			 return;
		}else if(mobile==null||mobile.length()==0){
			 Toast.makeText(mcontext, "手机号不能为空", Toast.LENGTH_SHORT).show();
			 return;
		}
		if(mobile.length()!=11){
			Toast.makeText(mcontext, R.string.telephone_wrong, Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i(TAG, "------businessType="+businessType+"----mobile="+mobile+"-----city="+city);
		params=new JSONObject();
		try {
			params.put("businessType", businessType);
			params.put("mobile", mobile);
			params.put("city", city);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The HTTP call runs off the UI thread; a null reply shows nothing, and any other reply is
		// parsed back on the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				results=HttpUtil.getContent(mcontext, "credit/applyBusiness", params);
				if(results!=null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								JSONObject jsonobj=new JSONObject(results);
								
								// A missing status or respDesc key throws JSONException, which is
								// only logged, so the user sees no message.
								String status=jsonobj.getString("status");
								
								String respDesc=jsonobj.getString("respDesc");
								
								// Status "0" means success; any other status shows the server's
								// respDesc.
								if("0".equals(status)){
									showSuccDialog();
								}else{
									Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();	
								}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
		
		
	}

	class onSubmitClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			applyBusiness(businesstype, phoneedt.getText().toString(), citytxt.getText().toString());
		}
		
	}
 
	
	/**
	 * Request code 4; ApplySucceedDailog replies with result "finish", which onActivityResult
	 * turns into closing this screen.
	 */
	private void showSuccDialog(){
		Intent intent=new Intent();
		intent.setClass(mcontext, ApplySucceedDailog.class);
		((Activity)mcontext).startActivityForResult(intent, 4);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no intent is ignored, and the superclass call is skipped too.
		if(data!=null){
			String result=data.getStringExtra("result");
			Log.i(TAG, "--------- <onActivityResult> --result="+result);
			
			if("finish".equals(result)){
				finish();
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	/**
	 * Shared by calltxt and the applyPhone row; both offer to call the number shown in calltxt.
	 */
	class onCallClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Utils.showCallDialog(mcontext, calltxt.getText().toString());
			 					
		}
		
	}
	
	class onItemClick implements View.OnClickListener{
		int position;
		
		public onItemClick(int position){
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			// Updates the label and businesstype, closes the picker, then moves the highlight from
			// the old selectposition to this one before storing it.
			protxt.setText(products[position]);
			businesstype=protxt.getText().toString();
			choiceview.setVisibility(View.GONE);
			otherview.setVisibility(View.VISIBLE);
			choicebtn.setBackgroundResource(R.drawable.arrow_down);	
			
			itemview[selectposition].setBackgroundResource(R.drawable.spinnerbg01);
			itemtxtview[selectposition].setSelected(false);
			
			itemview[position].setBackgroundResource(R.drawable.spinnerbg02);
			itemtxtview[position].setSelected(true);
			selectposition=position;
		}
		
	}

	
	//获取定位
	private void initMap() {
		// A city stored by an earlier lookup in this process skips location entirely.
		String currentcity=System.getProperty("currentcity");
		
		if(currentcity!=null&&currentcity.length()>0){
			citytxt.setText(currentcity);
		}else{
			mLocClient = new LocationClient(mcontext);
			mLocClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Requests a fix every 3000 ms, so reverse geocoding repeats until a city is found.
			option.setScanSpan(3000);      
			mLocClient.setLocOption(option);
			mLocClient.start();

			mksearch = new MKSearch();
			mksearch.init(mBMapMan, new MKSearchListener() {
				@Override
				public void onGetPoiResult(MKPoiResult res, int type,
						int error) {

				}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult res,
						int error) {
				}

				@Override
				public void onGetBusDetailResult(MKBusLineResult result,
						int iError) {
				}

				@Override
				public void onGetSuggestionResult(MKSuggestionResult res,
						int arg1) {
				}

				@Override
				public void onGetPoiDetailSearchResult(int type, int iError) {
				}

				@Override
				public void onGetAddrResult(MKAddrInfo res, int error) {
					// A failed search answers a nonzero error without a usable address; the next
					// location fix asks again.
					if (error != 0) {
						return;
					}
					String city=null;
					
					String result=res.strAddr;
					
					// Example: "A省B市C区" splits on 省 into two parts, and "B市C区" splits on 市, giving
					// city "B"; with no 省, the text before the first 市 is taken.
					String[] results=result.split("省");
					
					if(results.length==2){
						String[] citys=results[1].split("市");
						
						if(citys.length>0){
							city=citys[0];
						}
						 
					}else{
						String[] citys=result.split("市");
						
						if(citys.length>0){
							city=citys[0];
						}
						
					}
					
	
					citytxt.setText(city);

					// Caches the city so later instances of this screen skip location.
					System.setProperty("currentcity", city);
					
					// Stops location and the map manager once a city longer than one character is
					// found; otherwise the next fix tries again.
					if(city!=null&&city.length()>1){
						if (mLocClient != null)
							mLocClient.stop();
						if (mBMapMan != null) {
							mBMapMan.stop();
						}
					}
					
					Log.i(TAG, "--------------onGetAddrResult---------res"
							+ res.strAddr +"----------------------"+res.strBusiness);

				}

				@Override
				public void onGetDrivingRouteResult(MKDrivingRouteResult res,
						int error) {
				}

				@Override
				public void onGetWalkingRouteResult(MKWalkingRouteResult res,
						int error) {
				}

				@Override
				public void onGetShareUrlResult(MKShareUrlResult result,
						int type, int error) {
				}
			});

			// Started only in this branch, after the search is bound to it.
			mBMapMan.start();
		}
		
	}
   
}
