package com.midelia.android.prometheus.financial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

/**
 * 购买成功提示信息
 */

public class ApplySucceedDailog extends Activity{
	private Context mcontext;
	
	private Button okbtn;
	
	/**
	 * Countdown in seconds before the dialog closes by itself.
	 */
	private volatile int waittime=7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.dialog_applysucceed);
		
		mcontext=ApplySucceedDailog.this;
		okbtn=(Button)findViewById(R.id.posbtn);
		okbtn.setOnClickListener(new onOKClick());
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each pass waits about one second. The UI thread lowers waittime, so the label
				// shows 7 down to 1. The OK button ends the countdown early.
				while (waittime>0 && !isFinishing()) {
					((Activity)mcontext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							okbtn.setText(getString(R.string.ok)+"("+(waittime--)+")");
						}
					});
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Called from the worker thread, unless the OK button has already closed the
				// dialog.
				if (!isFinishing()) {
					gotoMain();
				}
					
			}
		}).start();
	 
		
	}
	
	private void gotoMain(){
		Intent intent=new Intent();
		intent.putExtra("result", "finish");
		// Apply finishes itself when the "finish" extra arrives, so this closes both screens.
		setResult(4, intent);
		
		finish();
	}
	
	class onOKClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			gotoMain();
		}
		
	}
}
