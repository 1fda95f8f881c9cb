/*
 * Builds and drives an account summary screen: getInstance inflates the layout through the private
 * constructor, then either shows the ID-card binding panel (type 8) or starts a background
 * "credit/queryBusiness" request, and finally fills the account-manager contact area. The query
 * result is parsed on the UI thread, where it picks the product or no-product panel, fills the
 * totals, binds the business list, resizes it and animates the income figure. Views, context and
 * the parsed list live in static fields, so each getInstance call replaces what the previous
 * instance set up. A 12-second XmppTimeCount plus the xmppconnecting flag limit how often the chat
 * button starts an IM login. UIHandler message 8 refreshes the unread badge from shared
 * preferences.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.financial.Apply;
import com.midelia.android.prometheus.httputil.HttpUtil;
import com.midelia.android.prometheus.im.ChatActivity;
import com.midelia.android.prometheus.im.ChatUtils;
import com.midelia.android.prometheus.im.manager.XmppConnectionManager;
import com.midelia.android.prometheus.im.service.ReConnectService;
import com.midelia.android.prometheus.im.util.StringUtil;
import com.midelia.android.prometheus.onMenuClickListener;

import java.text.DecimalFormat;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcountBusiness {
	/**
	 * Root of the inflated layout; static so the static helpers (initStatusView, initManagerView,
	 * showNoIdCard) can reach it, and replaced each time the constructor runs.
	 */
	private static View view;
	private static Context mcontext;
	private static View managerView; 
	/**
	 * Written on the worker thread in queryBusiness and read back inside the runnable it posts to
	 * the UI thread.
	 */
	private String results;
	private static String TAG = "AcountBusiness";
	private JSONObject params;
	private static TextView accountTotal;
	private  static Button myfinaReduceBtn;
	private  static Button myfinaAddBtn;
	private  static Button applyBtn;
	private  static Button stateReduceBtn;
	private  static Button stateAddBtn;
	
	private  static TextView nameandincomeinfo;
	/**
	 * Formatted income from the last successful query, replayed by the scroll release handler;
	 * while null, showDoubleTextDynamically does nothing because TextUtils.isEmpty(null) is true.
	 */
	private String incomeTotal ;
	private  ScrollView scrollview;
	private static TextView investtotaltxt;
	private  static ListView accountbusslist;
	private AccountBussListAdapter mAccountBussListAdapter;
	private static AcountBusiness mAcountBusiness;
	
	private  static TextView productTypetxt;
	private static TextView applyDatetxt;
	private  static TextView recoverableAmounttxt;
	
	private  static LinearLayout noProduct;
	private  static View hasproduct;
	private  static View noidcardview;
	private  static View acountinfoview;
	private  static View acountinfoerroview;
	
	/**
	 * businessList from the last response; the item click handler looks rows up by position in
	 * this same array that the adapter shows.
	 */
	private static JSONArray jsonArray;
	public static int newmsgnum = 0;
	private static SharedPreferences newmsgSharedPreferences;
	private static XmppTimeCount mXmppTimeCount;
	public static TextView newmsgmount;
	/**
	 * True while an IM login attempt is counted as in flight. getInstance and onIMClick set it,
	 * XmppTimeCount.onFinish or a found live connection clears it, and onIMClick will not start
	 * another loginIM while it is true.
	 */
	private static boolean xmppconnecting;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread must have one.
	 */
	public static Handler UIHandler = new Handler(){  
	     	public void handleMessage(Message msg){ 
	  		// Only what == 8 is handled; the count comes from the "unread_msgnum" preference, not
	  		// from the message, so the sender must store it first. newmsgmount and
	  		// newmsgSharedPreferences are both set in initManagerView, so the null check also
	  		// guards the preference read.
	  		if(msg.what==8){
		    			if(newmsgmount!=null){
		    				newmsgnum=newmsgSharedPreferences.getInt("unread_msgnum", 0);
		    				newmsgmount.setVisibility(View.VISIBLE);
				  	        newmsgmount.setText(newmsgnum+"");
			  	      	}
	    
		    		} 
		    	} 
		    };
		    /**
		     * Always builds a new instance. mcontext has to be set before construction because
		     * initView inflates through it, and initManagerView runs last because it needs the
		     * freshly inflated view.
		     */
		    public static AcountBusiness getInstance(Context context,String mobile,int type){
		    	xmppconnecting = true;
		    	// Cancel then start restarts the full 12 s window (1 s ticks) even when a
		    	// countdown is already running.
		    	if(mXmppTimeCount==null){
		    		mXmppTimeCount = new XmppTimeCount(12000, 1000);
		    	}else
		    		mXmppTimeCount.cancel();
		    	mXmppTimeCount.start();
			    mcontext = context;
			    mAcountBusiness = new AcountBusiness();
			    if(type==8){
			    	showNoIdCard();
			    }
			    else{
			    	// Business type "0" is fixed here; the query is asynchronous, so this returns
			    	// before any data is shown.
			    	mAcountBusiness.queryBusiness(mobile, "0");
			    }
			    initManagerView();
				return mAcountBusiness;
			 }
	
		    private AcountBusiness(){
		    	initView();
		    }
		    /**
		     * Sets up the default state: account panel visible, both "reduce/add" toggles in their
		     * collapsed form, placeholder totals, and the list click and scroll handlers.
		     */
		    private void initView(){
		    	
		    	
		    	// Inflated with a null parent, so the caller is expected to attach it through
		    	// getView.
		    	view =  (LinearLayout)((LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.accountinfoview, null);
		    	noidcardview = view.findViewById(R.id.noidcardview);
		    	 acountinfoview = view.findViewById(R.id.acountinfoview);
		    	 acountinfoerroview = view.findViewById(R.id.acountinfoerroview);
		    	showAccountInfo();
		    	myfinaReduceBtn = (Button)view.findViewById(R.id.reduce_finabtn);
		    	myfinaReduceBtn.setVisibility(View.GONE);
		    	stateAddBtn = (Button)view.findViewById(R.id.add_statebtn);
		    	stateAddBtn.setVisibility(View.GONE);
		    	scrollview = (ScrollView)view.findViewById(R.id.info);
		    	Button menubtn = (Button)view.findViewById(R.id.menubtn);
			    menubtn.setOnClickListener(new onMenuClickListener(mcontext));
			    nameandincomeinfo = (TextView)view.findViewById(R.id.nameinfo);
			    accountTotal = (TextView)view.findViewById(R.id.moneyinfo);
			    investtotaltxt = (TextView)view.findViewById(R.id.allmoney);
			    // Placeholder texts that stay until a query response fills in the name and
			    // amounts.
			    nameandincomeinfo.setText("，您的累计收益为：");
			    accountTotal.setText("￥  "+"0.0");
			    investtotaltxt.setText("当前账户总额为： "+0+"\n回收金额为："+0);
			    accountbusslist = (ListView)view.findViewById(R.id.accountbuslist);
			    
			    
			    // opt returns null for a position outside jsonArray; the detail activity is still
			    // started, only without the "busslist" extra.
			    accountbusslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(mcontext, AccountBussDetails.class);
						JSONObject jsonObject = (JSONObject) jsonArray.opt(position);
						if(jsonObject != null){
							intent.putExtra("busslist",jsonObject.toString());
						} else{
							Log.i(TAG, "---------------------<onItemClick>-------jsonObject=null");
						}
						mcontext.startActivity(intent);
					}
				});
			    // When the finger lifts while the scroll offset is under 80 px, the income
			    // count-up animation is replayed. Returning false lets the ScrollView still handle
			    // the touch.
			    scrollview.setOnTouchListener(new View.OnTouchListener() {  
			        public boolean onTouch(View v, MotionEvent event) {  
			            switch (event.getAction()) {  
			            //监听手指松开事件  
			            case MotionEvent.ACTION_UP: {  
			            		if(scrollview.getScrollY()<80){
			            			showDoubleTextDynamically(incomeTotal);
			            		}
			                break;  
			            	}  
			            default:  
			                break;  
			            }  
			            return false;  
			            }   
			        }); 
			    
		    }
	
	/**
	 * Type 3 shows the product panel and every other value (2 or 8 from the callers) shows the
	 * no-product panel. The type is captured by the toggle listeners so they always show and hide
	 * that same panel. Calling this again replaces the earlier listeners, because
	 * setOnClickListener keeps only one.
	 */
	private static void initStatusView(final int type){
		noProduct = (LinearLayout)view.findViewById(R.id.noproduct);
		hasproduct = view.findViewById(R.id.hasproduct);
		hasproduct.setVisibility(View.GONE);
		noProduct.setVisibility(View.GONE);
		if(type==3){
			hasproduct.setVisibility(View.VISIBLE);
			
		}
		else {
			noProduct.setVisibility(View.VISIBLE);
			
		}
		 productTypetxt = (TextView)view.findViewById(R.id.productType);
		 applyDatetxt = (TextView)view.findViewById(R.id.applyDate);
		
		myfinaAddBtn = (Button)view.findViewById(R.id.add_finabtn);
		 // The business list starts collapsed; the add and reduce buttons below swap visibility so
		 // that exactly one of them shows at a time.
		 accountbusslist.setVisibility(View.GONE);
		 stateReduceBtn = (Button)view.findViewById(R.id.reduce_statebtn);
		 
		 myfinaAddBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				accountbusslist.setVisibility(View.VISIBLE);
				 myfinaAddBtn.setVisibility(View.GONE);
				 myfinaReduceBtn.setVisibility(View.VISIBLE);
			}
		});
		myfinaReduceBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				accountbusslist.setVisibility(View.GONE);
				myfinaAddBtn.setVisibility(View.VISIBLE);
				myfinaReduceBtn.setVisibility(View.GONE);
			}
		});
		// stateAddBtn and stateReduceBtn form a second show/hide pair for the status panel chosen
		// by type.
		stateAddBtn.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				if(type==3){
					hasproduct.setVisibility(View.VISIBLE);
				}
				else {
					noProduct.setVisibility(View.VISIBLE);
					  
				}
				stateReduceBtn.setVisibility(View.VISIBLE);
				stateAddBtn.setVisibility(View.GONE);
			}
		});
		stateReduceBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(type==3){
					hasproduct.setVisibility(View.GONE);
				}
				else {
					noProduct.setVisibility(View.GONE);
					  
				}
				stateReduceBtn.setVisibility(View.GONE);
				stateAddBtn.setVisibility(View.VISIBLE);
			}
		});
		applyBtn = (Button)view.findViewById(R.id.apply_btn);
		applyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, Apply.class);
				mcontext.startActivity(intent );
			}
		});
	}
/**
 * Empty arguments are only logged; the request below is still built and sent with them.
 */
public void queryBusiness(String mobile,String businessType){
	if(mobile == null||mobile.length()==0){
		Log.e(TAG, "---------------手机号不能为空-------------------------");
	}else if(businessType == null||businessType.length()==0){
		Log.e(TAG, "---------------业务类型不能为空-------------------------");
	}
	params = new JSONObject();
	try {
		params.put("mobile", mobile);
		params.put("businessType", businessType);
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
	
	   // The network call runs off the UI thread. A null result ends the thread with no UI change,
	   // and the UI update requires mcontext to be an Activity because of the cast.
	   new Thread(new Runnable() {

			public void run() {
				results = HttpUtil.getContent(mcontext,
						"credit/queryBusiness", params);
				if(results!=null){
					((Activity)mcontext).runOnUiThread(new Runnable() {
						public void run() {
							try {
								
								JSONObject jsonobj = new JSONObject(results);
								// Status "2" shows the error panel but still fills in the data
								// below; "0" just fills it in. Any other status shows respDesc as
								// a toast and sends message 7 to Account.UIHandler.
								String status = jsonobj.getString("status");
								String respDesc = jsonobj.getString("respDesc");
								if("2".equals(status)){
									showInfoErro(respDesc);
								}
								if("0".equals(status)||"2".equals(status)){
									String productType = jsonobj.getString("productType");
									if(TextUtils.isEmpty(productType)){
										initStatusView(2);
									}else {
										initStatusView(3);
										productTypetxt.setText(productType);
										String applyDate = jsonobj.getString("applyDate");
										// Masks all but the digits after index 7, e.g.
										// "12345678901" becomes "*******8901" (a mobile shorter
										// than 7 characters throws). The date keeps only the part
										// before its first space.
										applyDatetxt.setText("*******"+mobile.substring(7)+"\n申请于"+applyDate.split(" ")[0]);
										
									}
									
								   
								   
								   String customerName = jsonobj.getString("customerName");
								   // Stored as a process-wide system property, readable anywhere
								   // through System.getProperty.
								   System.setProperty("customerName",customerName);
								   incomeTotal = AccountBussDetails.getFormatDouble(jsonobj.getString("incomeTotal"));
								    nameandincomeinfo.setText(customerName+"，您的累计收益为：");
								   String accountTotale = AccountBussDetails.getFormatDouble(jsonobj.getString("accountTotal"));
								   // A missing recoverableAmount is tolerated here and leaves the
								   // text showing "null". Any other missing key throws to the
								   // outer catch and stops the rest of the update.
								   String recoverableAmount = null;
								   try {
									   recoverableAmount  = AccountBussDetails.getFormatDouble(jsonobj.getString("recoverableAmount"));

									} catch (JSONException e) {
										e.printStackTrace();
									}
								   investtotaltxt.setText("当前账户总额为： "+accountTotale+"\n回收金额为："+recoverableAmount);
								   jsonArray = jsonobj.getJSONArray("businessList");
									
									mAccountBussListAdapter = new AccountBussListAdapter(mcontext,jsonArray);
									accountbusslist.setAdapter(mAccountBussListAdapter);
									// Order matters: the scroll view is made visible before
									// showDoubleTextDynamically checks accountTotal.isShown(), and
									// the adapter is set before the height helper reads it.
									scrollview.setVisibility(View.VISIBLE);
									scrollview.smoothScrollTo(0, 0);
								    showDoubleTextDynamically(incomeTotal);
									setListViewHeightBasedOnChildren(accountbusslist);			
								
									
								}else{
									Log.i(TAG, "url-credit/queryBusiness\n results="+results);
									Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
									Account.UIHandler.sendEmptyMessage(7);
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
	 /**
	  * Returns the static root, which belongs to the most recently built instance.
	  */
	 public View getView(){
		 return view;
		 
	 }
	 /**
	  * Manager details come from system properties. All three must be non-empty, otherwise a fixed
	  * hotline fallback is shown. The call listener captures whichever number is displayed at this
	  * moment.
	  */
	 private static void initManagerView(){
		 managerView = view.findViewById(R.id.managerbtn);
		 String managerMobile = System.getProperty("managerMobile");
		 String managerName = System.getProperty("managerName");
		 String managerDep = System.getProperty("managerDep");
		 
		 TextView nametxt = (TextView)view.findViewById(R.id.name);
		 TextView mobiletxt = (TextView)view.findViewById(R.id.mobile);
		 TextView addresstxt = (TextView)view.findViewById(R.id.address);
		 
		 if(!TextUtils.isEmpty(managerMobile)&&!TextUtils.isEmpty(managerName)&&!TextUtils.isEmpty(managerDep)){
			 nametxt.setText(managerName);
			 mobiletxt.setText(managerMobile);
			 mobiletxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			 addresstxt.setText(managerDep);
		 }
		 else{
			 nametxt.setText("客服热线");
			 mobiletxt.setText("400-000-0000");
			 mobiletxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			 addresstxt.setText("示例营业厅");
		 }
		 
		 managerView.setVisibility(View.VISIBLE);
		 View mobileview = view.findViewById(R.id.mobileview);
		 mobileview.setOnClickListener(new onCallClick(mobiletxt.getText().toString()));
		 View imview = view.findViewById(R.id.imview);
		 newmsgmount = (TextView)view.findViewById(R.id.newmsgmount);
		 imview.setOnClickListener(new onIMClick());
		 // The unread badge shows only for a positive count here, while UIHandler message 8 shows
		 // it even when the count is 0.
		 newmsgSharedPreferences = mcontext.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE); 
		 newmsgnum = newmsgSharedPreferences.getInt("unread_msgnum", 0);
		 Log.i(TAG,"---------------------------------------newmsgnum="+newmsgnum);
		 if(newmsgnum>0){
			 
			 newmsgmount.setText(newmsgnum+"");
			 newmsgmount.setVisibility(View.VISIBLE);
		 }else 
			 newmsgmount.setVisibility(View.GONE);
	 }
	 /**
	  * Needs mounted external storage. With a live connection it stops the timer, clears the flag
	  * and opens ChatActivity addressed to a JID built from managerLoginName and the server's
	  * service name. Otherwise it either asks the running ReConnectService to reconnect by
	  * broadcast or, if no attempt is in flight, starts loginIM and a new 12 s window, so at most
	  * one login starts per window.
	  */
	 static class onIMClick implements View.OnClickListener{
		 public void onClick(View v) {
				 
			  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				  Toast.makeText(mcontext, "未检测到SD卡，该功能暂不可用！", Toast.LENGTH_LONG).show(); 
			  }else {
				XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
				if(connection!=null&&connection.isConnected()){
					mXmppTimeCount.cancel();
					xmppconnecting = false;
					String managerJIDname = System.getProperty("managerLoginName");
					String XmppServiceName = XmppConnectionManager.getInstance().getConnection().getServiceName();
					String toJid = StringUtil.getJidByName(managerJIDname, XmppServiceName);
					Intent intent = new Intent(mcontext,ChatActivity.class);
					intent.putExtra("to", toJid);
					mcontext.startActivity(intent);
				}else {
					Toast.makeText(mcontext, "正在连接中，请稍后重试！", Toast.LENGTH_LONG).show();
					if(ReConnectService.started){
						Intent intent = new Intent(
			    				"action.prometheus.xmpp.reconnect");
			    		mcontext.sendBroadcast(intent);
					}else if(!xmppconnecting){
						xmppconnecting = true;
						mXmppTimeCount.cancel();
						mXmppTimeCount.start();
						ChatUtils.loginIM(mcontext);
						Log.i(TAG, "-----------onClick-----------loginIM---------------");
					}
					
				}
				
			  }
				}
	 }
	 /**
	  * The number is fixed when the listener is created, so later changes to the text view are not
	  * dialed.
	  */
	 static class onCallClick implements View.OnClickListener{
		 String mobile;
		public onCallClick(String mobile){
			this.mobile = mobile;
		}
		public void onClick(View v) {
			Utils.showCallDialog(mcontext, mobile);
		}
	 }
	 /**
	  * Commas are stripped before parsing, e.g. "1,234.50" becomes 1234.5. The animation runs only
	  * for a positive value while accountTotal is on screen, and each call starts its own timer.
	  */
	 private void showDoubleTextDynamically(String incomeTotal){
		 if(!TextUtils.isEmpty(incomeTotal)){
			  if((Double.parseDouble(incomeTotal.replace(",", "")))>0&&accountTotal.isShown()){
					TimeCount timecount = new TimeCount(1500, 30,incomeTotal);
				  	timecount.start();
				  }
		 }
		
	 }
	 /**
	  * With 1500 ms and 30 ms ticks there are about 50 ticks, so step = total / 50 makes
	  * currentValue climb toward the total. onFinish then writes the exact formatted string,
	  * covering any rounding or missed ticks. The initial 1.11 is always overwritten in the
	  * constructor.
	  */
	 private class TimeCount extends CountDownTimer {
			double step=1.11;
			String strvalue;
			double incometotal;
			double currentValue;
			String incomeTotalstr;
			int length;
	     public TimeCount(long millisInFuture, long countDownInterval,String incomeTotal) {
	        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
	        this.incomeTotalstr = incomeTotal;
	        this.incometotal = Double.parseDouble(incomeTotalstr.replace(",", ""));
	        step= incometotal/50;
	       
	       
	     }
	     @Override
	     public void onFinish() {
	         accountTotal.setText("￥  "+incomeTotalstr);
	     }
	     @Override
	     public void onTick(long millisUntilFinished) {//计时过程显示
	     	currentValue+=step;
	     	// "###.00" gives two decimals and no grouping, and it drops the leading zero below 1
	     	// (0.5 becomes ".50"), which the length < 4 branch turns into "0.50".
	     	DecimalFormat df = new DecimalFormat("###.00");
	    	String str = df.format(Double.parseDouble(""+currentValue));
	    	// Separators are added by hand from the right. "1234.50" (7 chars) becomes "1,234.50".
	    	// "1234567.89" (10 chars) first becomes "1234,567.89", then the second cut 10 chars
	    	// from the end gives "1,234,567.89". At most two separators are inserted.
	    	if(str.length()>9)
	    	{
	    		strvalue = str.substring(0, str.length()-6)+","+str.substring(str.length()-6);
	    		strvalue = strvalue.substring(0, strvalue.length()-6-3-1)+","+strvalue.substring(strvalue.length()-6-3-1);
	    	}
	    	else if(str.length()>6){
	    		strvalue = str.substring(0, str.length()-6)+","+str.substring(str.length()-6);
	    	}else if(str.length()<4){
	    		strvalue = 0+str;
	    	}else 
	    		strvalue = str;
	      	 accountTotal.setText("￥  "+strvalue);
	     }
	 }
	 /**
	  * Measures every row with measure(0, 0), i.e. UNSPECIFIED with no size limit, sums the
	  * heights and adds one divider per gap. Three 60 px rows with a 1 px divider give 182. The
	  * list must already have layout params, which it gets from inflation.
	  */
	 public static void setListViewHeightBasedOnChildren(ListView listView) {     
	        // 获取ListView对应的Adapter     
	        ListAdapter listAdapter = listView.getAdapter();     
	        if (listAdapter == null) {     
	            return;     
	        }     
	        
	        int totalHeight = 0;     
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目     
	            View listItem = listAdapter.getView(i, null, listView);     
	            listItem.measure(0, 0); // 计算子项View 的宽高     
	            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度     
	        }     
	        ViewGroup.LayoutParams params = listView.getLayoutParams();     
	        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度     
	        listView.setLayoutParams(params);  
	  }  
	/**
	 * getItem returns only the position, so callers read row data from the JSON array instead.
	 * Rows are recycled through the holder stored in the view tag.
	 */
	class AccountBussListAdapter extends BaseAdapter{

		private Context context;
		JSONArray jsonArray ;
		public AccountBussListAdapter(Context context,JSONArray jsonArray){
			this.context = context;
			this.jsonArray = jsonArray;
		}

			public int getCount() {
			return jsonArray.length();
		}


		public Object getItem(int position) {
			return position;
		}


		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			
			WifiViewHolder holder;
			if (convertView == null) {
				holder = new WifiViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.accountbuslistitem, null);
				holder.lendingNo =(TextView)convertView.findViewById(R.id.lendingNo);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.pattern = (TextView)convertView.findViewById(R.id.pattern);
				holder.incomeTotal = (TextView)convertView.findViewById(R.id.incomeTotal);

				convertView.setTag(holder);
			} else {

				holder = (WifiViewHolder) convertView.getTag();// 从新用这个view

			}
			// A row with a missing key stops filling at that key; the fields after it keep
			// whatever text the view held before.
			JSONObject jsonObject = (JSONObject) jsonArray.opt(position);
			if(jsonObject != null){
				try {
					holder.lendingNo.setText(jsonObject.getString("lendingNo"));
					holder.status.setText(jsonObject.getString("status"));
					holder.pattern.setText(jsonObject.getString("pattern"));
					holder.incomeTotal.setText(AccountBussDetails.getFormatDouble(jsonObject.getString("incomeTotal")));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
				return convertView;
		}
		class WifiViewHolder {
			TextView lendingNo;
			TextView status;
			TextView pattern;
			TextView incomeTotal;
		}
			
	}
	/**
	 * Only onFinish matters: once the window ends, the chat button may start a new login attempt.
	 */
	private static class XmppTimeCount extends CountDownTimer{
	    /**
	     * 参数 millisInFuture         表示以毫秒为单位 倒计时的总数   
	     * 
	     * 例如 millisInFuture=1000 表示1秒 
	     * 
	     * 参数  countDownInterval 表示 间隔 多少毫秒 调用一次 onTick 方法 
	     * 
	     * 例如: countDownInterval =1000 ; 表示每1000毫秒调用一次onTick()
	     * 
	     */
		public XmppTimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			xmppconnecting = false;
		}
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
	}
	/**
	 * Shows only the ID-card panel and points its button at BindIdCard. initStatusView(8) also
	 * prepares the no-product panel, since 8 is not 3.
	 */
	private static void showNoIdCard(){
		noidcardview.setVisibility(View.VISIBLE);
		acountinfoview.setVisibility(View.GONE);
		acountinfoerroview.setVisibility(View.GONE);
		Button gotobind = (Button)noidcardview.findViewById(R.id.gotobind);
		 gotobind.setOnClickListener(new View.OnClickListener() {
			 
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mcontext,BindIdCard.class);
				mcontext.startActivity(intent);
				
			}
		});
		 initStatusView(8);
	}
	/**
	 * Each of the three panel switchers leaves exactly one of the no-ID-card, account-info and
	 * error panels visible.
	 */
	private void showAccountInfo(){
		noidcardview.setVisibility(View.GONE);
		acountinfoview.setVisibility(View.VISIBLE);
		acountinfoerroview.setVisibility(View.GONE);
	}
	private void showInfoErro(String respDesc){
		noidcardview.setVisibility(View.GONE);
		acountinfoview.setVisibility(View.GONE);
		acountinfoerroview.setVisibility(View.VISIBLE);
		// The server's respDesc is shown after a fixed reminder prefix and a line break.
		String s = "友情提醒：\n"+respDesc;
		TextView errotext = (TextView)view.findViewById(R.id.errotext);
		errotext.setText(s);
		
	}
	
}
