/*
 * Shows a four-page swipeable intro gallery and, once the user finishes it, records first use and
 * opens MainActivity. It also copies a language package to the SD card through Utils as soon as it
 * is created, and an IOException there is only printed. The user can leave the guide in three
 * ways: the beginuse button found in the layout, a tap on the last gallery item, or the beginuse
 * button inside the last item's view. Each way writes usetime=1 to the "usetime" preferences,
 * starts MainActivity and finishes this activity.
 */
package com.midelia.android.prometheus.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.financial.MyGallery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideActivity extends Activity {
	public Button beginBtn;
	public Context mcontext;
	public View view;
	/**
	 * Page-indicator view ids, one for each of the four guide images and in the same order;
	 * initContentView copies the matching views into imgviews so the selection listener can index
	 * them by gallery position.
	 */
	private int[] imgids ={R.id.img01,R.id.img02,R.id.img03,R.id.img04};
	private View[] imgviews =new  View[5];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext=this;
		view = LayoutInflater.from(mcontext).inflate(R.layout.guideview,null);
		
		setContentView(view);
		// Must run after setContentView, because findViewById only searches the view that is
		// already set as content.
		initContentView();
		try {
			Utils.saveLanguagePackageToSDCard(mcontext);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initContentView() {
		beginBtn = (Button) findViewById(R.id.beginuse);
		beginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores usetime=1 with commit(), which writes synchronously, so the value is
				// saved before MainActivity starts.
				SharedPreferences sp=getSharedPreferences("usetime", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("usetime", 1);
				// 提交数据存入到xml文件中
				editor.commit();
				Intent i = new Intent(GuideActivity.this,MainActivity.class);
				startActivity(i);
				
				// Finishing removes the guide from the back stack, so pressing Back in
				// MainActivity does not return here.
				finish();
			}
		});
		
		int[] images = { R.drawable.app_guide00, R.drawable.app_guide01,R.drawable.app_guide02,R.drawable.app_guide03};
		List<Map<String, Object>> gallerylist = new ArrayList<Map<String, Object>>();
		// Each row has a single "icon" key, which SimpleAdapter binds to R.id.icon in
		// guidegalleritem; the four images give gallery positions 0 to 3.
		for (int i = 0; i < images.length; i++) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("icon", images[i]);
			gallerylist.add(values);
		}
		SimpleAdapter madapter = new SimpleAdapter(mcontext, gallerylist,
				R.layout.guidegalleritem, new String[] { "icon" },
				new int[] { R.id.icon });
		MyGallery mgallery = (MyGallery) findViewById(R.id.guidegallert);
		mgallery.setAdapter(madapter);
		
		mgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 3 is the last of the four images, so only a tap on the final page
				// leaves the guide.
				if (position==3) {
					SharedPreferences sp=getSharedPreferences("usetime", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("usetime", 1);
					// 提交数据存入到xml文件中
					editor.commit();
					Intent i = new Intent(GuideActivity.this,MainActivity.class);
					startActivity(i);
					finish();
				}
			}
		});
		for (int i = 0; i < imgids.length; i++) {
		imgviews[i] =findViewById(imgids[i]);
		}

		mgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				// Resets every indicator to guide_note_02 and then marks the selected one; for
				// example, selecting position 2 gives imgviews[2] guide_note_01 and the other
				// three guide_note_02.
				for (int i = 0; i < imgids.length; i++) {
					imgviews[i].setBackgroundResource(R.drawable.guide_note_02);
				}
				imgviews[position].setBackgroundResource(R.drawable.guide_note_01);
				if (position==3) {
					// The button inside the selected gallery item shows only on the last page and is
					// hidden on the others.
					view.findViewById(R.id.beginuse).setVisibility(View.VISIBLE);
					// The listener is set again each time page 3 is selected, replacing the one
					// set the previous time on that item view.
					view.findViewById(R.id.beginuse).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences sp=getSharedPreferences("usetime", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putInt("usetime", 1);
							// 提交数据存入到xml文件中
							editor.commit();
							Intent i = new Intent(GuideActivity.this,MainActivity.class);
							startActivity(i);
							finish();
						}
					});
				}else{
					view.findViewById(R.id.beginuse).setVisibility(android.view.View.GONE);
				}
				Log.v("TAG", "arg2" + position);
				Log.v("TAG", "arg3" + id);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}


}
