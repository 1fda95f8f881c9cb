/*
 * A Gallery that turns one page per fling by replaying the fling as a single left or right D-pad
 * key press instead of a momentum scroll.
 */
package com.midelia.android.prometheus.financial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 逐页翻动的Gallery（引导页、理财产品页）：一次滑动只翻一页
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向左滑看下一页，向右滑看上一页
		int keyCode = velocityX < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		onKeyDown(keyCode, null);
		return true;
	}
}
