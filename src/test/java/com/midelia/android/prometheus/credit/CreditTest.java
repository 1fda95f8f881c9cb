/*
 * Opens the credit tab from a freshly launched app and checks that it is the Credit activity, that
 * its gallery holds one product, and that the apply button brings up a dialog.
 */
package com.midelia.android.prometheus.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {

	@Test
	public void creditTabShowsItsProductAndItsButtonOpensTheMenu() {
		Activity credit = AppStart.openTab(AppStart.launch(), "credit");
		assertTrue(credit instanceof Credit);
		assertEquals(1, ((AdapterView<?>) credit.findViewById(R.id.creditgallert)).getCount());
		credit.findViewById(R.id.applybtn).performClick();
		// The latest dialog must actually be showing, not just created.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
