/*
 * Draws a 3×3 grid of points centred in the view and records the points a drag passes through, in
 * order and without repeats. On release the indices 0–8 become digits 1–9 and go to
 * SquarePswActivity.CheckupPsw: the top row left to right, then the centre, gives "1235". A drag
 * that selects no point sends nothing. While the static enable flag is false, touches are
 * swallowed and nothing is selected.
 */
package com.midelia.android.prometheus.account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码：按连接顺序把点的编号(1-9)交给SquarePswActivity.CheckupPsw
 */
public class SquaredPassWord extends View {
	/** false时不接受输入（输错3次后的等待期间） */
	public static boolean enable = true;

	private List<Integer> selected = new ArrayList<Integer>();
	private float touchx, touchy;
	private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SquaredPassWord(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(Color.rgb(0x3A, 0x8E, 0xE6));
		linePaint.setStrokeWidth(8);
	}

	/** 九宫格边长：取宽高中较小者，居中 */
	private float cell() {
		// In a 600×900 view each cell is 200 and the 600×600 grid is offset 150 from the top.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float pointX(int i) {
		// The column is i % 3 and the row is i / 3 (in pointY), each taken at the centre of its
		// cell; in that view point 4 sits at (300, 450).
		return (getWidth() - cell() * 3) / 2 + cell() * (i % 3 + 0.5f);
	}

	private float pointY(int i) {
		return (getHeight() - cell() * 3) / 2 + cell() * (i / 3 + 0.5f);
	}

	/** 触点落在某点的半径内返回该点编号，否则-1 */
	private int hit(float x, float y) {
		// The hit radius is a third of a cell, the same radius onDraw uses for the circles.
		float r = cell() / 3;
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX(i), dy = y - pointY(i);
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enable) {
			return true;
		}
		touchx = event.getX();
		touchy = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new press starts an empty pattern; with no break, the pressed spot itself can
			// select a point.
			selected.clear();
			// 按下的位置同移动一样，落在点上即选中
		case MotionEvent.ACTION_MOVE:
			int i = hit(touchx, touchy);
			if (i >= 0 && !selected.contains(i)) {
				selected.add(i);
			}
			break;
		case MotionEvent.ACTION_UP:
			StringBuilder password = new StringBuilder();
			for (int p : selected) {
				password.append(p + 1);
			}
			selected.clear();
			if (password.length() > 0) {
				SquarePswActivity.CheckupPsw(password.toString());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = cell() / 3;
		for (int k = 1; k < selected.size(); k++) {
			canvas.drawLine(pointX(selected.get(k - 1)), pointY(selected.get(k - 1)),
					pointX(selected.get(k)), pointY(selected.get(k)), linePaint);
		}
		if (!selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX(last), pointY(last), touchx, touchy, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			pointPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			pointPaint.setStrokeWidth(4);
			pointPaint.setColor(on ? Color.rgb(0x3A, 0x8E, 0xE6) : Color.WHITE);
			canvas.drawCircle(pointX(i), pointY(i), r, pointPaint);
		}
	}
}
