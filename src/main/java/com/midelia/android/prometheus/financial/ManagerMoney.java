/*
 * Shows the product screen: a MyGallery of five product images with a row of five indicator views
 * that follow the selected item. Tapping an image opens Apply with the tapped position, which
 * Apply uses to preselect the product, and the apply button gets an onMenuClickListener built on
 * this context.
 */
package com.midelia.android.prometheus.financial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;
import com.midelia.android.prometheus.onMenuClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*我要理财*/
public class ManagerMoney extends Activity {
	public Context mcontext;

	public View view;

	private String TAG = "ManagerMoney ";
	
	/**
	 * Indicator ids, one per gallery image; imgviews holds the matching views, filled in initView
	 * before the selection listener is attached.
	 */
	private int[] imgids=new int[]{R.id.img01,R.id.img02,R.id.img03,R.id.img04,R.id.img05};
	
	private View[] imgviews=new View[imgids.length];
	
	private Button meunbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		SysApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(R.layout.managemoneyview, null);
		setContentView(view);
		
		initView();
	}

	private void initView() {

		// Order must match Apply.products, because the tapped position selects the product there.
		int[] images = new int[] { R.drawable.product01,
				R.drawable.product02, R.drawable.product03,
				R.drawable.product04, R.drawable.product05 };

		List<Map<String, Object>> gallerylist = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < images.length; i++) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("icon", images[i]);
			gallerylist.add(values);
		}
		
		List<String> productName=new ArrayList<String>();
		productName.add("证大年丰");
		productName.add("证大岁悦");
		
		List<String> productProfit=new ArrayList<String>();
		productProfit.add("预期年化收益8-10%");
		productProfit.add("预期年化收益10%");

		SimpleAdapter madapter = new SimpleAdapter(mcontext, gallerylist,
				R.layout.galleryitemview, new String[] { "icon" },
				new int[] { R.id.icon });
		
		// Cast to MyGallery, so the layout must declare that class for this id.
		MyGallery mgallery=(MyGallery)findViewById(R.id.managmoneygallert);
		mgallery.setAdapter(madapter);
		mgallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Position 0 to 4 travels as the "position" extra read by Apply.initView.
				Intent intent=new Intent();
				intent.putExtra("position", position);
				intent.setClass(mcontext, Apply.class);
				
				mcontext.startActivity(intent);
			}
		});
		
		for(int i=0;i<imgids.length;i++){
			imgviews[i]=findViewById(imgids[i]);
		}
		
		mgallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every indicator is reset first, so exactly one shows the selected background
				// afterwards.
				for(int i=0;i<imgids.length ;i++){
					imgviews[i].setBackgroundResource(R.drawable.product_note_02);
				}
				
				// position indexes imgviews, so the gallery must not hold more items than there are
				// indicators.
				imgviews[position].setBackgroundResource(R.drawable.product_note_01);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// Found through the inflated view, which is the content view, so it matches findViewById
		// on the activity.
		meunbtn=(Button)view.findViewById(R.id.applybtn);
		meunbtn.setOnClickListener(new onMenuClickListener(mcontext));
		

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
