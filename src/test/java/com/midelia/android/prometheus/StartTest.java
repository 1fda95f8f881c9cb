/*
 * Checks the launcher's start-up routing. On a first run the launcher sends the user to the guide
 * and finishes; the guide's begin button records the usetime preference, sends the user back to
 * the launcher and finishes. On a later run, which AppStart.launch sets up by presetting usetime
 * to 1, the launcher shows five tabs whose activities have the expected classes, and the contact
 * tab's screen sits inside the tab content.
 */
package com.midelia.android.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.midelia.android.prometheus.account.Account;
import com.midelia.android.prometheus.branch.BranchActivity;
import com.midelia.android.prometheus.contact.ContactActivity;
import com.midelia.android.prometheus.credit.Credit;
import com.midelia.android.prometheus.financial.ManageMoneyActivity;
import com.midelia.android.prometheus.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsGuideAndBeginOpensTabs() {
		MainActivity first = AppStart.launchFirstRun();
		// The guide is not started here; the launcher's request is read from its shadow's queue of
		// started intents.
		Intent next = shadowOf((Activity) first).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		// The launcher must finish itself after redirecting to the guide.
		assertTrue(first.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		guide.beginBtn.performClick();
		// Begin must store usetime as 1, the same value AppStart.launch presets for later runs.
		assertEquals(1, guide.getSharedPreferences("usetime", 0).getInt("usetime", 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf((Activity) guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunOpensFiveTabs() {
		MainActivity main = AppStart.launch();
		// A positive value shows that start-up stored the display width in Constants.
		assertTrue(Constants.displayWidth > 0);
		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		Class<?>[] expected = { ManageMoneyActivity.class, Credit.class, BranchActivity.class, Account.class,
				ContactActivity.class };
		for (int i = 0; i < expected.length; i++) {
			// Each tab is selected before its activity is looked up, since the local activity
			// manager holds a tab's activity once the tab host has started it.
			tabs.setCurrentTab(i);
			Activity tab = main.getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
			assertNotNull(tab);
			assertEquals(expected[i], tab.getClass());
		}
	}

	@Test
	public void contactTabShowsItsScreen() {
		MainActivity main = AppStart.launch();
		ContactActivity contact = AppStart.openTab(main, "contact");
		View shown = contact.view;
		// Walks up the parents from the contact screen's view; reaching null instead of the tab
		// content view means the screen was never placed in the tab host.
		while (shown != null && shown != main.getTabHost().getTabContentView()) {
			shown = (View) shown.getParent();
		}
		assertNotNull("contact screen inside the tab content", shown);
		// The contact view's second child is expected to be the company-name text.
		TextView company = (TextView) ((ViewGroup) contact.view).getChildAt(1);
		assertEquals(main.getString(R.string.company_name), company.getText().toString());
	}
}
