/*
 * Drives the pattern-lock screen with simulated touches: draw() turns point numbers into grid-cell
 * centres and sends one gesture, and tip() reads the hint line the screen updates after each
 * gesture. The tests cover setting a pattern from the account menu and unlocking with it on the
 * next visit, the set-mode checks, and the unlock-mode lockout after three misses followed by the
 * forgot link.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.midelia.android.prometheus.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternTest extends AccountTestBase {

	/** Draws through the points numbered 1-9 (rows of three) on the nine-point view. */
	private static void draw(Activity screen, int... points) {
		View v = screen.findViewById(R.id.SquaredPassWord);
		// The grid is square, so the shorter side sets the cell size and the longer side leaves
		// equal margins; on a 300×360 view, cell is 100 and the grid starts 30 px down.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < points.length; k++) {
			int i = points[k] - 1;
			// Point n becomes index n-1, in column i%3 and row i/3, aimed at the cell centre;
			// point 6 on that 300×360 view lands at x=250, y=180.
			float x = (v.getWidth() - 3 * cell) / 2 + cell * (i % 3 + 0.5f);
			float y = (v.getHeight() - 3 * cell) / 2 + cell * (i / 3 + 0.5f);
			// The first point starts the gesture and each later point extends it, all with one
			// timestamp.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			// The release repeats the last point's coordinates so the gesture ends on it; an empty
			// point list sends no events.
			if (k == points.length - 1) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Runs what the view posted to the main looper, so the hint and the finishing state are
		// current when the caller checks them.
		idle();
	}

	private static String tip(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tiptxt)).getText().toString();
	}

	/** set a pattern from the menu, start the app again, the unlock screen takes that pattern. */
	@Test
	public void setThenUnlockOnReturn() throws Exception {
		loggedInBefore(freshUser(), "123456");
		Activity account = openAccountTab();
		waitFor(accountViewShown(account));
		openMenu(account).findViewById(R.id.setimgpsw).performClick();
		Activity set = startNext(SquarePswActivity.class);
		draw(set, 1, 2, 3, 6);
		draw(set, 1, 2, 3, 6);
		assertTrue(set.isFinishing());
		// Status "1" is what a saved pattern leaves behind; the forgot link resets it to "0".
		assertEquals("1", SquarePswActivity.getImgPswStatus(app));

		openAccountTab();
		Activity unlock = startNext(SquarePswActivity.class);
		assertEquals("login", unlock.getIntent().getStringExtra("type"));
		draw(unlock, 1, 2, 3, 6);
		assertTrue(unlock.isFinishing());
	}

	/** Setting: fewer than 4 points, then two drawings that differ, are refused; two alike are kept. */
	@Test
	public void setNeedsFourPointsTwiceAlike() throws Exception {
		Activity set = Robolectric.buildActivity(SquarePswActivity.class,
				new Intent(app, SquarePswActivity.class).putExtra("type", "set")).setup().get();
		idle();
		draw(set, 1, 2, 3);
		assertEquals("至少连接4个点，请重试", tip(set));
		draw(set, 1, 5, 9, 8);
		assertEquals("请再绘制一遍", tip(set));
		draw(set, 1, 5, 9, 6);
		assertEquals("两次不一致，请重试", tip(set));
		assertFalse(set.isFinishing());
		draw(set, 7, 5, 3, 2);
		draw(set, 7, 5, 3, 2);
		assertTrue(set.isFinishing());
		assertEquals("7532", SquarePswActivity.getImgPsw(app));
	}

	/** Unlocking: three misses lock the view for 30 s (drawing ignored); "forgot" logs out to the login view. */
	@Test
	public void threeMissesWaitThenForgot() throws Exception {
		loggedInBefore(freshUser(), "123456");
		SquarePswActivity.savaImgPsw(app, "1236", "1");
		Activity account = openAccountTab();
		waitFor(accountViewShown(account));
		Activity unlock = startNext(SquarePswActivity.class);
		for (int i = 0; i < 3; i++) {
			draw(unlock, 9, 8, 7, 4);
		}
		assertTrue(tip(unlock), tip(unlock).startsWith("您已输错3次"));
		draw(unlock, 1, 2, 3, 6);
		assertFalse(unlock.isFinishing());
		// Advances the main looper's clock past the 30-second lockout without really sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("绘制解锁密码", tip(unlock));

		unlock.findViewById(R.id.forgettxt).performClick();
		idle();
		assertTrue(unlock.isFinishing());
		assertEquals("0", Account.getSharedPreOfLogin(app).getString("logged", ""));
		assertEquals("0", SquarePswActivity.getImgPswStatus(app));
		assertTrue(account.findViewById(R.id.loginbtn).isShown());
	}
}
