package com.midelia.android.prometheus;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets TabActivity keep its own code (the tab host of its layout) instead of Robolectric's
 * detached stand-in, as a device runs it.
 */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowActivityGroup {
}
