package com.midelia.android.prometheus;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost keep its own code, so that its tabs launch their activities through the
 * LocalActivityManager, as a device runs it.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec gets an empty shadow too, so the tab specs also run their own code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
