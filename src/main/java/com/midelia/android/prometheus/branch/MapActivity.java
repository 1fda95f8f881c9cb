/*
 * Constants.branchList must hold an entry at the chosen index when this screen starts, since the
 * branch is read from it directly with no check.
 */
package com.midelia.android.prometheus.branch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.midelia.android.prometheus.Constants;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

/**
 * 网点地图: the branch at extra "choseIndex" of Constants.branchList, the map centred on it
 * with a marker giving its name, address and phone.
 */
public class MapActivity extends Activity {
	private MapView mMapView;
	private MapController mMapController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.map_view);
		// The index defaults to 0 when the extra is missing.
		BranchListDataItem branch = Constants.branchList.get(getIntent()
				.getIntExtra("choseIndex", 0));

		((TextView) findViewById(R.id.typetxt)).setText(branch.getCenterName());
		((Button) findViewById(R.id.backbtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		// GeoPoint takes millionths of a degree.
		GeoPoint point = new GeoPoint((int) (branch.getLatitude() * 1E6),
				(int) (branch.getLongitude() * 1E6));
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setCenter(point);
		mMapController.setZoom(16);

		TextView popView = new TextView(this);
		popView.setBackgroundResource(R.drawable.mappop_bg);
		popView.setText(branch.getCenterName() + "\n" + branch.getCenterAddr()
				+ "\n电话：" + branch.getCenterContact());
		// BOTTOM_CENTER anchors the bubble's bottom middle at the branch point, so it sits just
		// above the location.
		mMapView.addView(popView, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, point,
				MapView.LayoutParams.BOTTOM_CENTER));
	}
}
