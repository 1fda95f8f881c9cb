/*
 * Shows the credit screen: onCreate inflates R.layout.creditview as the content view, then
 * initView fills a Gallery with product images through a SimpleAdapter and wires the apply button
 * to an onMenuClickListener built on this context. initView must run after setContentView, since
 * both of its lookups search the inflated layout.
 */
package com.midelia.android.prometheus.credit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.SimpleAdapter;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.onMenuClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*信用管理*/
public class Credit extends Activity {
	public Context mcontext;

	public View view;

	private Button meunbtn;

	private String TAG = "Credit ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.creditview, null);
		setContentView(view);

		initView();

	}

	private void initView() {

		// Each drawable id becomes one gallery row, so with one id here the gallery holds one
		// item.
		int[] images = new int[] { R.drawable.creditproduct };

		List<Map<String, Object>> gallerylist = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < images.length; i++) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("icon", images[i]);
			gallerylist.add(values);
		}

		// Binds each row's "icon" value, a drawable id, to the R.id.icon view of galleryitemview.
		SimpleAdapter madapter = new SimpleAdapter(mcontext, gallerylist,
				R.layout.galleryitemview, new String[] { "icon" },
				new int[] { R.id.icon });
		
		Gallery mgallery=(Gallery)findViewById(R.id.creditgallert);
		mgallery.setAdapter(madapter);
		
		meunbtn=(Button)view.findViewById(R.id.applybtn);
		meunbtn.setOnClickListener(new onMenuClickListener(mcontext));

	}

	 

	@Override
	protected void onResume() {
		super.onResume();
	}
	 
}
