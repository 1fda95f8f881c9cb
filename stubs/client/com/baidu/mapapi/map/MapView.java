// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapView (not served). No map is rendered:
// a plain view that writes its centre and zoom, and shows the views pinned to a point
// (the marker) in its middle.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(24);
	}

	public MapController getController() {
		return controller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GeoPoint c = controller.center;
		String text = c == null ? "未定位" : String.format("中心 %.6f, %.6f  级别 %.0f",
				c.getLatitudeE6() / 1E6, c.getLongitudeE6() / 1E6, controller.zoom);
		canvas.drawText(text, 10, getHeight() - 10, paint);
	}

	/** Places a child at a point; with no projection the point is drawn at the view's middle. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			// The alignment argument is ignored here, while Baidu's MapView uses it to place the
			// child against its point.
			super(width, height, Gravity.CENTER);
			this.point = point;
		}
	}
}
