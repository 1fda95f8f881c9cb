/*
 * Shows an about screen with the app's version name, a back button that finishes the activity, and
 * a text link that opens a fixed web address through a VIEW intent.
 */
package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

import java.util.Properties;

public class AboutSys extends Activity{
	private String TAG = "AboutSys ";
	public Context mcontext;
	public View view;
	private TextView versiontxt;	
	public final String urlstr = "http://www.finance-portal.example";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcontext = this;
		// Registers this activity with SysApplication before building its view.
		SysApplication.getInstance().addActivity(this);
        view = LayoutInflater.from(mcontext).inflate(R.layout.aboutsysview, null);
        setContentView(view);
        initView();
    }
    
    private void initView(){
		String version = null;
		Properties properties = new Properties();
		try {
			// The version is looked up under the fixed package name. If the lookup throws, the
			// stack trace is printed and a null version is put on the text view.
			version = this.getPackageManager().getPackageInfo(
				"com.midelia.android.prometheus", 0).versionName;
		} catch (Exception e){
			e.printStackTrace();
		}
    
        versiontxt = (TextView) view.findViewById(R.id.versiontxt);
        versiontxt.setText(version);
        
		Button backbtn = (Button) view.findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView webadd = (TextView) view.findViewById(R.id.webadd);
		webadd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An implicit ACTION_VIEW intent carrying the URL as its data, so whichever app
				// handles that address opens it.
				Intent intent = new Intent();
		        intent.setData(Uri.parse(urlstr));
		        intent.setAction(Intent.ACTION_VIEW);
        		mcontext.startActivity(intent);		        
			}
		});
    }
}
