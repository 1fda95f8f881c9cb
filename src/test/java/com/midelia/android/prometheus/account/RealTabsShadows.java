package com.midelia.android.prometheus.account;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: Robolectric's own TabHost, TabSpec, TabActivity and ActivityGroup shadows only record
 * the tabs and never launch their activities. These empty shadows take their place, so the framework's
 * real code runs and LocalActivityManager starts each tab's activity.
 */
public class RealTabsShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}
}
