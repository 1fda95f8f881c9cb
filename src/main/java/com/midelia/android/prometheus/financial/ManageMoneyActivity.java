/*
 * Lays out five products as stacked image parts sized from the screen width, each with a slider
 * that sets a projected amount. onCreate lays out every product through initView and prepares a
 * short sound. Releasing a slider snaps it to one of that product's steps and calls changeMoney,
 * whose background thread counts the amount toward the step's value and posts each value to
 * mHandler; mHandler writes it, rounded by countDis, into the product's amount text. Reaching the
 * top step also calls playAnim, which beeps and drops twelve spinning buttons over the product.
 * The counts array ties each posted value to the latest count of its product, and the next count
 * starts from whatever that text then shows.
 */
package com.midelia.android.prometheus.financial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.onMenuClickListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 理财产品主页面
 * 
 */
public class ManageMoneyActivity extends Activity {
	private static final String TAG = "ManageMoneyActivity";

	/**
	 * Applied to both the left and right channels of the beep player, as a fraction of the
	 * stream's full volume.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Vibration length in milliseconds, used only while vibrate is true.
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Rewinds the beep after each playback so the next start() plays it from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
		}
	};
	
	
	/**
	 * Cleared by a count thread when it reaches its target; being static, it is shared by every
	 * instance of the activity.
	 */
	public static boolean threadFlag = false;
	private boolean playBeep;
	private boolean vibrate;

	private Context mcontext ;
	
	/**
	 * These view fields are reassigned by every initView call, so after onCreate they hold the
	 * views of the product at index 4.
	 */
	private ImageView  product1;
	public LinearLayout productAnim;
	private TextView  moneyNum;
	private LinearLayout product2;
	private LinearLayout product3;
	private LinearLayout product4;
	private LinearLayout product5;
	private LinearLayout moneyPart1;
	private LinearLayout moneyPart2;
	private ImageView  moneyPart3;
	private SeekBar seekBar;
	private Button applyBtn;
	private LinearLayout textPart;
	private Button meunbtn;
	private MediaPlayer mediaPlayer;
	
	
	private TextView startMoney;
	
	/**
	 * Set in onCreate to 90% of the screen width, rounded; setAnim reads it for the start offset
	 * of each drop.
	 */
	public  static int productImgWidth;
	
	int scrollY = 0;
	
	//五个产品各部分的控件id
	private int[] product1s = {R.id.product1_part1, R.id.product2_part1, R.id.product3_part1,R.id.product4_part1, R.id.product5_part1};
	private int[] product2s = {R.id.product1_part2, R.id.product2_part2, R.id.product3_part2,R.id.product4_part2, R.id.product5_part2};
	private int[] product3s = {R.id.product1_part3, R.id.product2_part3, R.id.product3_part3,R.id.product4_part3, R.id.product5_part3};
	private int[] product4s = {R.id.product1_part4, R.id.product2_part4, R.id.product3_part4,R.id.product4_part4, R.id.product5_part4};
	private int[] product5s = {R.id.product1_part5, R.id.product2_part5, R.id.product3_part5,R.id.product4_part5, R.id.product5_part5};
	
	/**
	 * Every id array here is indexed by product position 0 to 4 in the same order; initView, the
	 * slider listener and mHandler rely on that match, and an index outside 0 to 4 throws.
	 */
	private int[] money_part1s = {R.id.product1_money_part1, R.id.product2_money_part1, R.id.product3_money_part1,R.id.product4_money_part1,R.id.product5_money_part1};
	private int[] money_part2s = {R.id.product1_money_part2, R.id.product2_money_part2, R.id.product3_money_part2,R.id.product4_money_part2,R.id.product5_money_part2};
	private int[] money_part3s = {R.id.product1_money_part3, R.id.product2_money_part3, R.id.product3_money_part3,R.id.product4_money_part3,R.id.product5_money_part3};
	private int[] seekBars     = {R.id.product1_seek_bar,R.id.product2_seek_bar,R.id.product3_seek_bar,R.id.product4_seek_bar,R.id.product5_seek_bar};
	private int[] applyBtns    = {R.id.product1_apply_btn,R.id.product2_apply_btn,R.id.product3_apply_btn,R.id.product4_apply_btn,R.id.product5_apply_btn};
	private int[] textParts    = {R.id.product1_text_part,R.id.product2_text_part,R.id.product3_text_part,R.id.product4_text_part,R.id.product5_text_part};
	private int[] moneyNums    = {R.id.product1_profit_money, R.id.product2_profit_money, R.id.product3_profit_money, R.id.product4_profit_money,R.id.product5_profit_money};
	private int[] startMoneys  = {R.id.start_money_product1, R.id.start_money_product2, R.id.start_money_product3, R.id.start_money_product4, R.id.start_money_product5};
	
	protected Animation animation;
	protected Animation animation_rotate;
	protected List<Animation> animationList = new ArrayList<Animation>();
	protected List<Animation> animationRotateList = new ArrayList<Animation>();
	/**
	 * Filled by setAnim, twelve sets per call, and read by playAnim.
	 */
	protected List<AnimationSet> animationSetList = new ArrayList<AnimationSet>();
	private AnimationSet animationSet;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//把当前Acticity添加到Activity容器中统一管理
		SysApplication.getInstance().addActivity(this);
		
		// Used as the Intent's context inside listeners, where this would refer to the listener
		// object.
		mcontext = this;
		
		//设置主页面资源  
		setContentView(R.layout.manage_money_main);
		
		//menu按钮
		  meunbtn = (Button)findViewById(R.id.applybtn);
		  meunbtn.setOnClickListener(new onMenuClickListener(this));
		  meunbtn.setVisibility(View.VISIBLE);
		
		  // Example: a display width of 480 gives (int)(432.0 + 0.5) = 432. It must be set before
		  // any setAnim call reads it.
		  productImgWidth = (int)(Constants.displayWidth * 0.9 + 0.5); 
		  // Each call lays out product pos and installs its apply and slider listeners.
		  initView(0);//初始化第一个产品参数
		  initView(1);//初始化第二个产品参数
		  initView(2);//初始化第三个产品参数
		  initView(3);//初始化第四个产品参数
		  initView(4);//初始化第五个产品参数
		  
		  
		  /**启动声音提示*/
		  playBeep = true;
	      AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
	      // Any mode other than normal, such as silent or vibrate, leaves playBeep false, so
	      // initBeepSound creates no player and the beep is skipped.
	      if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
	          playBeep = false;
	      }
	      initBeepSound();
	}
	
	/**
	 *播放提示音
	 */
	private void playBeepSoundAndVibrate() {
		// mediaPlayer is null when the ringer was not normal at creation or the sound failed to
		// load.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	
	//初始化声音提示
	private void initBeepSound() {
		// Creates the player at most once; a later call while one exists does nothing.
		if (playBeep && mediaPlayer == null) {
			// 在音乐流上播放提示音
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.moneydown);
			try {
				// The player reads only the byte range of the raw resource given by its start
				// offset and length.
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				// Prepared synchronously, so the first playAnim can start it at once.
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves mediaPlayer null, which playBeepSoundAndVibrate checks
				// before starting.
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// The player is absent when playBeep was false or loading failed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Sizes the parts of product pos from a 607-unit reference width, where one unit is
	 * productImgWidth / 607 pixels, stacks parts two to five each below the previous, and wires
	 * the apply button and slider. For display width 480 the width is 432, one unit about 0.7117,
	 * and part one gets height (int)(69.03) = 69, left margin 24 and top margin 48.
	 */
	public void initView(int pos){
		  product1 =(ImageView)findViewById(product1s[pos]);
		  product2 =(LinearLayout)findViewById(product2s[pos]);
		  product3 =(LinearLayout)findViewById(product3s[pos]);
		  product4 =(LinearLayout)findViewById(product4s[pos]);
		  product5 =(LinearLayout)findViewById(product5s[pos]);
		  moneyPart1 =(LinearLayout)findViewById(money_part1s[pos]);
		  moneyPart2 =(LinearLayout)findViewById(money_part2s[pos]);
		  moneyPart3 =(ImageView)findViewById(money_part3s[pos]);
		  startMoney =(TextView)findViewById(startMoneys[pos]);
		  
		  // Recomputes the same value as the static field, in a local of the same name.
		  int productImgWidth = (int)(Constants.displayWidth * 0.9 + 0.5);
		  
		//设置第一部分
		  RelativeLayout.LayoutParams paramsParent = new RelativeLayout.LayoutParams(productImgWidth , (int)((productImgWidth / 607.0)*97.0));
		  paramsParent.setMargins((Constants.displayWidth - productImgWidth)/2, (int)(Constants.displayWidth * 0.1  + 0.5), 0, 0);
		  product1.setLayoutParams(paramsParent);
		  
		  
		//第二部分
		  RelativeLayout.LayoutParams  paramsParent1 = new RelativeLayout.LayoutParams(productImgWidth , (int)((productImgWidth / 607.0)*143.0));
		  // Same centring margin as the first part; no top margin, as the BELOW rule stacks it.
		  paramsParent1.setMargins((Constants.displayWidth - productImgWidth)/2, 0, 0, 0);
		  paramsParent1.addRule(RelativeLayout.BELOW,product1s[pos]);
		  product2.setLayoutParams(paramsParent1); 
		  
		//第三部分
		  RelativeLayout.LayoutParams paramsParent2 = new RelativeLayout.LayoutParams(productImgWidth , (int)((productImgWidth / 607.0)*78.0));
		  paramsParent2.setMargins((Constants.displayWidth - productImgWidth)/2, 0, 0, 0);
		  paramsParent2.addRule(RelativeLayout.BELOW,product2s[pos]);
		  product3.setLayoutParams(paramsParent2); 
		  
		//第四部分
		  RelativeLayout.LayoutParams paramsParent3 = new RelativeLayout.LayoutParams(productImgWidth , (int)((productImgWidth / 607.0)*96.0));
		  paramsParent3.setMargins((Constants.displayWidth - productImgWidth)/2, 0, 0, 0);
		  paramsParent3.addRule(RelativeLayout.BELOW,product3s[pos]);
		  product4.setLayoutParams(paramsParent3); 
		  
		//第五部分
		  RelativeLayout.LayoutParams paramsParent4 = new RelativeLayout.LayoutParams(productImgWidth , (int)((productImgWidth / 607.0)*135.0 ));
		  paramsParent4.setMargins((Constants.displayWidth - productImgWidth)/2, 0, 0, 0);
		  paramsParent4.addRule(RelativeLayout.BELOW,product4s[pos]);
		  product5.setLayoutParams(paramsParent4); 
		  
		  // The money row splits the full width into 430 units, 143 units and the remainder, all
		  // 143 units high.
		  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(((productImgWidth) / 607.0)*430.0), (int)(((productImgWidth) / 607.0)*143.0));
		  moneyPart1.setLayoutParams(params); 
		  
		  LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int)(((productImgWidth) / 607.0)*143.0),(int)(((productImgWidth) / 607.0)*143.0)); 
		  moneyPart2.setLayoutParams(params1); 
		  
		  // Taking the remainder makes the three widths sum to productImgWidth despite truncation:
		  // at 432 px, 306 + 101 + (432 - 407) = 432.
		  LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(productImgWidth - (int)(((productImgWidth) / 607.0)*573.0),(int)(((productImgWidth) / 607.0)*143.0));
		  moneyPart3.setLayoutParams(params2); 
		  
		  
		  LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		  // Left margin is the centring margin plus 33 units, bottom margin 3 units; at width 432
		  // that is 24 + 23 = 47 px to the left and 2 px below.
		  params3.setMargins((Constants.displayWidth - productImgWidth)/2+(int)(((productImgWidth) / 607.0)*33.0), 0, 0,(int)(((productImgWidth) / 607.0)*3.0));
		  startMoney.setLayoutParams(params3); 
		  
		  //滑动条
		  seekBar = (SeekBar)findViewById(seekBars[pos]);
		  LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int)(((productImgWidth) / 607.0)*520.0), (int)(((productImgWidth) / 607.0)*49.0));
		  // At width 432 the slider is 370 by 34 px, with 24 + 7 = 31 px to the left and 9 px
		  // below.
		  params4.setMargins((Constants.displayWidth - productImgWidth)/2+(int)(((productImgWidth) / 607.0)*10.0), 0, 0,(int)(((productImgWidth) / 607.0)*13.0));
		  Log.i(TAG, "---------------Constants.displayHeight=" + Constants.displayHeight + "-------LayoutParams--H="+(int)(((productImgWidth) / 607.0)*49.0));
		  
		  // Only exact heights of 854, 800 or 480 pick a sized thumb; every other height uses the
		  // default drawable.
		  if (Constants.displayHeight == 854) {
			  seekBar.setThumb(getResources().getDrawable(R.drawable.scale_range_aicon854));
		  }else if(Constants.displayHeight == 800){
			  seekBar.setThumb(getResources().getDrawable(R.drawable.scale_range_aicon800));
		  }else if(Constants.displayHeight == 480){
			  seekBar.setThumb(getResources().getDrawable(R.drawable.scale_range_aicon480));
		  }else{
			  seekBar.setThumb(getResources().getDrawable(R.drawable.scale_range_aicon));
		  }
		  
		  seekBar.setThumbOffset(0);
		  seekBar.setLayoutParams(params4); 
		 
		 //购买按钮
		 applyBtn = (Button)findViewById(applyBtns[pos]);
		 LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams((int)(((productImgWidth) / 607.0)*142.0), (int)(((productImgWidth) / 607.0)*70.0));
		 params5.setMargins(0, 0, 0, 0);
		 applyBtn.setLayoutParams(params5); 
		 
		 //文字区域
		 textPart = (LinearLayout)findViewById(textParts[pos]);
		 // Two thirds of the product width in integer order: 432 / 3 * 2 = 288.
		 LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(productImgWidth/3*2, LinearLayout.LayoutParams.WRAP_CONTENT);
		 params6.setMargins((Constants.displayWidth - productImgWidth)/2+(int)(((productImgWidth) / 607.0)*10.0), 0, 0,0);
		 textPart.setLayoutParams(params6); 
		 
		 applyBtn.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				Intent intent = new Intent();  
		        // pos is the product index 0 to 4 captured from this call; Apply receives it under
		        // the key position.
		        intent.putExtra("position",pos);
		        intent.setClass(mcontext,Apply.class);
		        startActivity(intent);
			 }
		 });
		 
		 //滑动条
		 seekBar.setProgress(0);
		 seekBar.setSelected(false);
		 // Range 0 to 100, with every slider starting at 0; the step tables in the listener assume
		 // this range.
		 seekBar.setMax(100);
		 
		 // One listener per product; its fields belong to that product's slider only.
		 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				int startProgress = 0;
				int stopProgress  = 0;
	            @Override    //停止拖动时触发的处理
	             @SuppressLint("ResourceAsColor") 
			     public void onStopTrackingTouch(SeekBar seekBar) {
	            	// Snaps the released position to one of the product's steps, then counts the
	            	// displayed amount from its current value to that step's amount. A release at
	            	// 0 returns to 10.0.
	            	stopProgress  = seekBar.getProgress();
	            	moneyNum =(TextView)findViewById(moneyNums[pos]);
	            	// The amount is read back from the displayed text with its last character, the
	            	// unit 万, cut off. That text must end in one non-numeric character, or
	            	// parseDouble throws.
	            	String startStr = moneyNum.getText().toString();
	            	double start = Double.parseDouble(startStr.substring(0,startStr.length()-1));
	            	// Cleared here; only the top steps of products 0 and 4 set it again.
	            	seekBar.setSelected(false);
	            	double end = 0.0;
	            	// Product 1 has four steps of 25, each worth 0.25: a release at 60 snaps to 75
	            	// and counts to 10.75.
	            	if (pos == 1) {
	            		if(stopProgress <=25 && stopProgress > 0 ){
	            			seekBar.setProgress(25);
	            			end = 10.25;
	            			changeMoney(pos,start,end);
	        			}else if(25 < stopProgress && stopProgress <=50){
	        				seekBar.setProgress(50);
	        				end = 10.5;
		        			changeMoney(pos,start,end);
	        			}
	        			else if(stopProgress > 50 && stopProgress <=75){
	        				seekBar.setProgress(75);
	        				end = 10.75;
		        			changeMoney(pos,start,end);
	        			}else if(stopProgress > 75 && stopProgress <=100){
	        				seekBar.setProgress(100);
	        				// The top step starts the beep and drop animation, which runs
	        				// alongside the count.
	        				playAnim(pos);
	        				end = 11.0;
		        			changeMoney(pos,start,end);
	        			}else if(stopProgress == 0){
	        				seekBar.setProgress(0);
	        				end = 10.0;
		        			changeMoney(pos,start,end);
	        			}
	            	}else if (pos == 0 ) {
	            		if(stopProgress <=20 && stopProgress > 0 ){
	            			seekBar.setProgress(19);
	            			end = 10.275;
	            			changeMoney(pos,start,end);
	            			
	        			}else if(20 < stopProgress && stopProgress <=40){
	        				seekBar.setProgress(40);
	        				end = 10.55;
		        			changeMoney(pos,start,end);
	        			}
	        			else if(stopProgress > 40 && stopProgress <=60){
	        				seekBar.setProgress(60);
	        				end = 10.825;
		        			changeMoney(pos,start,end);
	        			}else if(stopProgress > 60 && stopProgress <=80){
	        				seekBar.setProgress(82);
	        				end = 11.1;
		        			changeMoney(pos,start,end);
		        			playAnim(pos);
		        			seekBar.setSelected(true);
		        			
	        			}else if(stopProgress > 80 && stopProgress <=100){
	        				seekBar.setProgress(82);
	        				playAnim(pos);
	        				end = 11.1;
		        			changeMoney(pos,start,end);
		        			seekBar.setSelected(true);
		        			
	        			}else if(stopProgress == 0){
	        				seekBar.setProgress(0);
	        				end = 10.0;
		        			changeMoney(pos,start,end);
	        			}
	            	}else if (pos == 2) {
	            		if(stopProgress > 0 && stopProgress <=33 ){
	            			seekBar.setProgress(33);
	            			end = 10.066;
	            			changeMoney(pos,start,end);
	        			}
	            		else if(33 < stopProgress && stopProgress <=66){
		        				seekBar.setProgress(66);
		        				end = 10.133;
			        			changeMoney(pos,start,end);
		        			}
	            		else if(stopProgress > 66 && stopProgress <=100){
	        				playAnim(pos);
	        				end = 10.2;
		        			changeMoney(pos,start,end);
		        			 seekBar.setProgress(100);
	        			}else if(stopProgress == 0){
	        				seekBar.setProgress(0);
	        				end = 10.0;
		        			changeMoney(pos,start,end);
	        			}
	            	}else if (pos == 3) {
	            		if(stopProgress > 0 && stopProgress <=50 ){
	            			seekBar.setProgress(50);
	            			end = 10.225;
	            			changeMoney(pos,start,end);
	        			}else if(50 < stopProgress && stopProgress <=100){
	        				seekBar.setProgress(100);
	        				end = 10.45;
		        			changeMoney(pos,start,end);
		        			playAnim(pos);
	        			}
	        			else if(stopProgress == 0){
	        				seekBar.setProgress(0);
	        				end = 10.0;
		        			changeMoney(pos,start,end);
	        			}
	            	}else if (pos == 4) {
	            		if(stopProgress <=20 && stopProgress > 0 ){
	            			seekBar.setProgress(19);
	            			end = 10.27;
	            			changeMoney(pos,start,end);
	            			
	        			}else if(20 < stopProgress && stopProgress <=40){
	        				seekBar.setProgress(40);
	        				end = 10.54;
		        			changeMoney(pos,start,end);
	        			}
	        			else if(stopProgress > 40 && stopProgress <=60){
	        				seekBar.setProgress(60);
	        				end = 10.81;
		        			changeMoney(pos,start,end);
	        			}else if(stopProgress > 60 && stopProgress <=80){
	        				seekBar.setProgress(82);
	        				end = 11.08;
		        			changeMoney(pos,start,end);
		        			playAnim(pos);
		        			seekBar.setSelected(true);
		        			
	        			}else if(stopProgress > 80 && stopProgress <=100){
	        				seekBar.setProgress(82);
	        				playAnim(pos);
	        				end = 11.08;
		        			changeMoney(pos,start,end);
		        			seekBar.setSelected(true);
		        			
	        			}else if(stopProgress == 0){
	        				seekBar.setProgress(0);
	        				end = 10.0;
		        			changeMoney(pos,start,end);
	        			}
	            	}
	             }
	            
	            //开始拖动时触发的处理
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
					startProgress = seekBar.getProgress();
	            }

	            @Override  
	            //进度改变时触发的处理
	            public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
	            	
	            }   
	        }); 
	}
	
	
 /**
  * Beeps, shows the animation layer of product pos and drops its twelve buttons with the sets from
  * setAnim. Callers pass 0 to 4; another value reuses the views an earlier call left in the
  * fields.
  */
 public void  playAnim(int pos){
	 //声音提示
	 playBeepSoundAndVibrate();
	 
	 switch (pos) {
	case 0:
		productAnim = (LinearLayout)findViewById(R.id.product1_anim);
		
		
		  button1 = (Button) findViewById(R.id.product1_Button01);
		  button2 = (Button) findViewById(R.id.product1_Button02);
		  button3= (Button) findViewById(R.id.product1_Button03);
		  button4 = (Button) findViewById(R.id.product1_Button04);
		  button5 = (Button) findViewById(R.id.product1_Button05);
		  button6 = (Button) findViewById(R.id.product1_Button06);
		  button7 = (Button) findViewById(R.id.product1_Button07);
		  button8 = (Button) findViewById(R.id.product1_Button08);
		  button9= (Button) findViewById(R.id.product1_Button09);
		  button10 = (Button) findViewById(R.id.product1_Button10);
		  button11 = (Button) findViewById(R.id.product1_Button11);
		  button12 = (Button) findViewById(R.id.product1_Button12);
		break;

	case 1:
		productAnim = (LinearLayout)findViewById(R.id.product2_anim);
		
		  button1 = (Button) findViewById(R.id.product2_Button01);
		  button2 = (Button) findViewById(R.id.product2_Button02);
		  button3= (Button) findViewById(R.id.product2_Button03);
		  button4 = (Button) findViewById(R.id.product2_Button04);
		  button5 = (Button) findViewById(R.id.product2_Button05);
		  button6 = (Button) findViewById(R.id.product2_Button06);
		  button7 = (Button) findViewById(R.id.product2_Button07);
		  button8 = (Button) findViewById(R.id.product2_Button08);
		  button9= (Button) findViewById(R.id.product2_Button09);
		  button10 = (Button) findViewById(R.id.product2_Button10);
		  button11 = (Button) findViewById(R.id.product2_Button11);
		  button12 = (Button) findViewById(R.id.product2_Button12);
		break;

	case 2:
		productAnim = (LinearLayout)findViewById(R.id.product3_anim);
		
		  button1 = (Button) findViewById(R.id.product3_Button01);
		  button2 = (Button) findViewById(R.id.product3_Button02);
		  button3= (Button) findViewById(R.id.product3_Button03);
		  button4 = (Button) findViewById(R.id.product3_Button04);
		  button5 = (Button) findViewById(R.id.product3_Button05);
		  button6 = (Button) findViewById(R.id.product3_Button06);
		  button7 = (Button) findViewById(R.id.product3_Button07);
		  button8 = (Button) findViewById(R.id.product3_Button08);
		  button9= (Button) findViewById(R.id.product3_Button09);
		  button10 = (Button) findViewById(R.id.product3_Button10);
		  button11 = (Button) findViewById(R.id.product3_Button11);
		  button12 = (Button) findViewById(R.id.product3_Button12);
		break;

case 3:
		
		productAnim = (LinearLayout)findViewById(R.id.product4_anim);
		
		  button1 = (Button) findViewById(R.id.product4_Button01);
		  button2 = (Button) findViewById(R.id.product4_Button02);
		  button3= (Button) findViewById(R.id.product4_Button03);
		  button4 = (Button) findViewById(R.id.product4_Button04);
		  button5 = (Button) findViewById(R.id.product4_Button05);
		  button6 = (Button) findViewById(R.id.product4_Button06);
		  button7 = (Button) findViewById(R.id.product4_Button07);
		  button8 = (Button) findViewById(R.id.product4_Button08);
		  button9= (Button) findViewById(R.id.product4_Button09);
		  button10 = (Button) findViewById(R.id.product4_Button10);
		  button11 = (Button) findViewById(R.id.product4_Button11);
		  button12 = (Button) findViewById(R.id.product4_Button12);
		break;

case 4:
		
		productAnim = (LinearLayout)findViewById(R.id.product5_anim);
		
		  button1 = (Button) findViewById(R.id.product5_Button01);
		  button2 = (Button) findViewById(R.id.product5_Button02);
		  button3= (Button) findViewById(R.id.product5_Button03);
		  button4 = (Button) findViewById(R.id.product5_Button04);
		  button5 = (Button) findViewById(R.id.product5_Button05);
		  button6 = (Button) findViewById(R.id.product5_Button06);
		  button7 = (Button) findViewById(R.id.product5_Button07);
		  button8 = (Button) findViewById(R.id.product5_Button08);
		  button9= (Button) findViewById(R.id.product5_Button09);
		  button10 = (Button) findViewById(R.id.product5_Button10);
		  button11 = (Button) findViewById(R.id.product5_Button11);
		  button12 = (Button) findViewById(R.id.product5_Button12);
		break;

	default:
		break;
	}

  // Shown before the sets start; each set's start callback shows it again, and its end callback
  // hides all five layers.
  productAnim.setVisibility(View.VISIBLE);
  
  // setAnim only appends, so indexes 0 to 11 below always pick the twelve sets built by its first
  // call.
  setAnim();
	
	// Each button gets its own set, so the buttons fall at different speeds.
	button1.startAnimation(animationSetList.get(0));
	button2.startAnimation(animationSetList.get(1));
	button3.startAnimation(animationSetList.get(2));
	button4.startAnimation(animationSetList.get(3));
	button5.startAnimation(animationSetList.get(4));
	button6.startAnimation(animationSetList.get(5));
	button7.startAnimation(animationSetList.get(6));
	button8.startAnimation(animationSetList.get(7));
	button9.startAnimation(animationSetList.get(8));
	button10.startAnimation(animationSetList.get(9));
	button11.startAnimation(animationSetList.get(10));
	button12.startAnimation(animationSetList.get(11));
	
}
	
	/**
	 * Hold the twelve buttons of the product last passed to playAnim.
	 */
	public Button button1;
	public Button button2;
	public Button button3;
	public Button button4;
	public Button button5;
	public Button button6;
	public Button button7;
	public Button button8;
	public Button button9;
	public Button button10;
	public Button button11;
	public Button button12;
	
	
	/**
	 * Builds twelve animation sets, each a two-turn counter-clockwise spin about the view's centre
	 * lasting 1500 ms combined with a vertical drop, and appends them to animationSetList.
	 */
	public void setAnim(){
		int speed = 0;
		
		for (int i = 0; i < 12; i++) {
			
			 // Index 6 is fixed at 5; the others draw a whole number from 0 to 5, as Math.random()
			 // stays below 1.
			 if (i == 6) {
				  speed = 5;
			 }else{
				  speed = (int) (Math.random()*6);
			 }
			 
			// Drops from productImgWidth / 8 px below the view's own position to 600 px below,
			// over speed * 300 ms, that is 0 to 1500 ms; at width 432 the drop starts at 54 px.
			animation = new TranslateAnimation(0, 0,productImgWidth/8, 600);
			animation.setDuration(speed*300);
			
			animation_rotate = new RotateAnimation(0, -720,Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
			
			animation_rotate.setDuration(1500);
			
			// true makes both children share the set's interpolator.
			animationSet = new AnimationSet(true);
			
			animationSet.addAnimation(animation_rotate);
			animationSet.addAnimation(animation);
			
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					//设置显示气泡动画的背景图
					productAnim.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Each of the twelve sets runs this, hiding all five layers each time; it
					// leaves productAnim on the fifth layer, which playAnim reassigns before its
					// next use.
					productAnim = (LinearLayout)findViewById(R.id.product1_anim);
					productAnim.setVisibility(View.INVISIBLE);
					
					productAnim = (LinearLayout)findViewById(R.id.product2_anim);
					productAnim.setVisibility(View.INVISIBLE);
					
					productAnim = (LinearLayout)findViewById(R.id.product3_anim);
					productAnim.setVisibility(View.INVISIBLE);
					
					productAnim = (LinearLayout)findViewById(R.id.product4_anim);
					productAnim.setVisibility(View.INVISIBLE);
					
					productAnim = (LinearLayout)findViewById(R.id.product5_anim);
					productAnim.setVisibility(View.INVISIBLE);
					
				}
			});
		  animationSetList.add(animationSet);
			
		}
		
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context mcontext, float dpValue) {
		// Example: density 1.5 and 10 dp give (int)(15.0 + 0.5) = 15 px; the added 0.5 rounds
		// positive values to the nearest pixel.
		final float scale = mcontext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	// The latest count started for each product, kept on the main thread
	private int[] counts = new int[5];
	
	/**
	 * Created during field setup, so it handles messages on the main thread, where its view
	 * updates are allowed.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData(); 
			int position = bundle.getInt("position");
			double moneynum = bundle.getDouble("moneynum");
			
			// msg.what carries the product index, arg1 the count number and obj the boxed amount,
			// all set in changeMoney.
			int pos = msg.what;
			// msg.arg1 numbers the count; one that a later release of the same product replaced
			// shows nothing more.
			if (msg.arg1 != counts[pos]) {
				return;
			}
			moneyNum =(TextView)findViewById(moneyNums[pos]);
			// The amount is shown to three decimals plus 万; the slider listener later parses this
			// text back as the start of the next count.
			moneyNum.setText(countDis(Double.toString((Double)msg.obj))+"万");
		
		}
	};
	
   /**
    * Counts the displayed amount from startMoney to endMoney in steps of 0.05 every 50 ms on a
    * background thread. The handler applies each value on the main thread. From 10.0 to 10.25 that
    * is five steps, about 250 ms. A later call for the same product replaces the count still running.
    */
   public void changeMoney(int position,double startMoney,double endMoney){
	   // Copied into finals so the thread can capture them.
	   final int pos = position;
	   // Incremented on the main thread before the thread starts, so values still posted by an
	   // older count for this product are dropped by mHandler.
	   final int count = ++counts[pos];
	   new Thread(new Runnable(){
			@Override  
			public void run() {
				double moneyNum = startMoney;
	              // When start equals end the loop never runs and nothing is posted, so the text
	              // stays as it is.
	              while (moneyNum != endMoney) {
	            	  
	            	  if (moneyNum < endMoney) {
	            		  // Repeated addition of 0.05 need not land exactly on the target, so the
	            		  // check below clamps instead of waiting for equality.
	            		  moneyNum = moneyNum +0.05;
		            	  mHandler.obtainMessage(pos,count,0,Double.valueOf(moneyNum)).sendToTarget();  
		            	  	// Overshoot is clamped: going from 10.0 to 10.066 posts 10.05, then
		            	  	// 10.1 and right after it 10.066, so the last value shown is the
		            	  	// target itself.
		            	  	if (moneyNum >= endMoney) {
		            	  		moneyNum = endMoney;
		            	  		mHandler.obtainMessage(pos, count, 0, Double.valueOf(moneyNum)).sendToTarget();
		            	  		threadFlag = false;
		            	  		break;
		            	  	}
					}
	            	  
	            	  else if (moneyNum > endMoney) {
	            		  // Counting down mirrors counting up, clamping once the value reaches or
	            		  // passes endMoney.
	            		  moneyNum = moneyNum -0.05;
		            	  mHandler.obtainMessage(pos, count, 0, Double.valueOf(moneyNum)).sendToTarget();
		            	  if (moneyNum <= endMoney) {
		            		  moneyNum = endMoney;
		            		  mHandler.obtainMessage(pos, count, 0, Double.valueOf(moneyNum)).sendToTarget();
		            		  threadFlag = false;
		            		  break;
		            	  }
					}
	                  // The 50 ms pause paces the count; an interrupt is printed and the count
	                  // goes on.
	                  try {   
	                	  Thread.sleep(50);   
	                  } catch (InterruptedException e) {
				          e.printStackTrace();
			          }   
	              }
			}  
			
	    }).start();
   }
   
   /**
    * Rounds half up to three decimals through the decimal string: countDis("10.0665") returns
    * "10.067" and countDis("10.0") returns "10.000". Text that is not a number makes parseDouble
    * throw.
    */
   public String countDis(String amountText){
		double amount = Double.parseDouble(amountText);
		BigDecimal  decimal = new BigDecimal (Double.toString(amount));
	    return decimal.setScale(3,BigDecimal.ROUND_HALF_UP).toString(); 
	}

	public class keepTimeAsyncTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}
	}
	
}
