/*
 * Tests the money tab's product sliders. Each of the five products has a seek bar that snaps to
 * one of its stops on release and counts the shown amount to that stop's figure. The top stop
 * starts a coin animation and moves the sound player out of its prepared state. release() is the
 * shared drag-and-let-go step, and its answer packs the stop, the amount and whether the coins
 * fell into one string. The gallery variant, the apply buttons and countDis rounding are checked
 * too.
 */
package com.midelia.android.prometheus.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ManageMoneyTest {
	/**
	 * Index pos of each table holds the view ids of product pos.
	 */
	static final int[] SEEK = { R.id.product1_seek_bar, R.id.product2_seek_bar, R.id.product3_seek_bar,
			R.id.product4_seek_bar, R.id.product5_seek_bar };
	static final int[] MONEY = { R.id.product1_profit_money, R.id.product2_profit_money,
			R.id.product3_profit_money, R.id.product4_profit_money, R.id.product5_profit_money };
	static final int[] ANIM = { R.id.product1_anim, R.id.product2_anim, R.id.product3_anim,
			R.id.product4_anim, R.id.product5_anim };
	static final int[] COIN = { R.id.product1_Button07, R.id.product2_Button07, R.id.product3_Button07,
			R.id.product4_Button07, R.id.product5_Button07 };

	/**
	 * Shadows of every MediaPlayer created during a test, in creation order.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void device() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper between checks;
		// it returns silently on timeout, so callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * Drags product pos's bar to progress and lets go; answers "snapped stop:amount counted to",
	 * with "*" when the coins fell.
	 */
	static String release(Activity money, int pos, int progress, String expected) throws InterruptedException {
		View coins = money.findViewById(ANIM[pos]);
		// Hiding the coins first means their visibility afterwards shows whether this release
		// started them.
		coins.setVisibility(View.INVISIBLE); // as the last coin animation leaves it
		SeekBar bar = (SeekBar) money.findViewById(SEEK[pos]);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		drag.onStopTrackingTouch(bar);
		// Read right after the release, before the animation can end and hide the view again.
		String fell = coins.getVisibility() == View.VISIBLE && coins.findViewById(COIN[pos]).getAnimation() != null ? "*" : "";
		TextView amount = (TextView) money.findViewById(MONEY[pos]);
		// On a miss, the returned string shows where the count stopped.
		waitFor(() -> expected.equals(bar.getProgress() + ":" + amount.getText() + fell));
		return bar.getProgress() + ":" + amount.getText() + fell;
	}

	@Test
	public void moneyTabCountsToStopBeepsAtTopAndApplies() throws InterruptedException {
		Activity money = AppStart.openTab(AppStart.launch(), "money");
		assertTrue(money instanceof ManageMoneyActivity);

		// Released at 60, product 1 snaps to 75 and counts to 10.750万 with the player still
		// prepared; the top stop at 100 moves it on.
		assertEquals("75:10.750万", release(money, 1, 60, "75:10.750万"));
		assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
		assertEquals("100:11.000万*", release(money, 1, 80, "100:11.000万*"));
		assertNotEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());

		money.findViewById(R.id.product2_apply_btn).performClick();
		Intent apply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Apply.class.getName(), apply.getComponent().getClassName());
		// The second product's button sends position 1; positions start at zero.
		assertEquals(1, apply.getIntExtra("position", -1));
	}

	@Test
	public void galleryVariantMarksSelectedProductAndAppliesForIt() {
		ManagerMoney gallery = Robolectric.buildActivity(ManagerMoney.class).setup().get();
		AdapterView<?> products = (AdapterView<?>) gallery.findViewById(R.id.managmoneygallert);
		assertEquals(5, products.getCount());
		products.setSelection(3);
		idle();
		assertEquals(R.drawable.product_note_01, shadowOf(gallery.findViewById(R.id.img04).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.product_note_02, shadowOf(gallery.findViewById(R.id.img01).getBackground()).getCreatedFromResId());

		products.performItemClick(products.getSelectedView(), 3, 3);
		Intent apply = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Apply.class.getName(), apply.getComponent().getClassName());
		assertEquals(3, apply.getIntExtra("position", -1));
	}

	@Test
	public void eachProductSnapsToItsStopsAndCountsToTheirAmounts() throws InterruptedException {
		Activity money = AppStart.openTab(AppStart.launch(), "money");
		// product, released at > snapped stop:amount, * when the top stop plays the coins
		String[] rows = { "0 10>19:10.275万", "0 30>40:10.550万", "0 50>60:10.825万", "0 70>82:11.100万*",
				"0 95>82:11.100万*", "1 20>25:10.250万", "1 0>0:10.000万", "1 40>50:10.500万", "1 60>75:10.750万",
				"1 90>100:11.000万*", "2 10>33:10.066万", "2 50>66:10.133万", "2 80>100:10.200万*",
				"3 30>50:10.225万", "3 70>100:10.450万*", "4 10>19:10.270万", "4 30>40:10.540万",
				"4 50>60:10.810万", "4 70>82:11.080万*" };
		// Each row is a product digit, the release progress before '>', and the expected text.
		// Product 1's stops are 0, 25, 50, 75 and 100, and each step of 25 adds 0.250, so 75 gives
		// 10.750. Product 0 pulls 95 back to its top stop 82.
		for (String row : rows) {
			int pos = row.charAt(0) - '0';
			int progress = Integer.parseInt(row.substring(2, row.indexOf('>')));
			String expected = row.substring(row.indexOf('>') + 1);
			assertEquals(row, expected, release(money, pos, progress, expected));
		}
	}

	@Test
	public void releaseAtTheStopItSitsOnLeavesNoCountRunning() throws InterruptedException {
		Activity money = AppStart.openTab(AppStart.launch(), "money");
		assertEquals("25:10.250万", release(money, 1, 20, "25:10.250万"));
		// Releasing on the stop the bar already sits at must not start another count.
		assertEquals("25:10.250万", release(money, 1, 20, "25:10.250万"));
		Thread.sleep(200);
		String count = ManageMoneyActivity.class.getName() + "$";
		// Scans every live thread's stack for a run frame in a nested or anonymous class of
		// ManageMoneyActivity.
		assertTrue(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().startsWith(count) && f.getMethodName().equals("run")));
	}

	@Test
	public void laterReleaseKeepsItsAmountOverALongerCount() throws InterruptedException {
		Activity money = AppStart.openTab(AppStart.launch(), "money");
		SeekBar bar = (SeekBar) money.findViewById(SEEK[1]);
		bar.setProgress(90); // counts 10.000 to 11.000, about a second
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("25:10.250万", release(money, 1, 20, "25:10.250万"));
		Thread.sleep(1500);
		idle();
		// The earlier, longer count must not overwrite the later release's amount when it would
		// have ended.
		assertEquals("10.250万", ((TextView) money.findViewById(MONEY[1])).getText().toString());
	}

	@Test
	public void countDisRoundsTheDecimalTextHalfUpToThreePlaces() {
		ManageMoneyActivity money = new ManageMoneyActivity();
		// Rounds half-up on the decimal text: 10.0665 becomes 10.067, while 10.0664 becomes
		// 10.066.
		assertEquals("10.067", money.countDis("10.0665"));
		assertEquals("10.066", money.countDis("10.0664"));
		assertEquals("10.250", money.countDis(Double.toString(10.0 + 0.05 * 5)));
	}
}
