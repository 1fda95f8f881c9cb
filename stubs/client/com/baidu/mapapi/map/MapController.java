// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapController (not served): keeps the
// centre and zoom its MapView shows.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;
	GeoPoint center;
	float zoom = 12;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		view.invalidate();
	}

	public void setZoom(float level) {
		zoom = level;
		view.invalidate();
	}
}
