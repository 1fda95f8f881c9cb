package com.midelia.android.prometheus;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's ActivityThread cannot answer the SDK-sandbox question that
 * LocalActivityManager asks under SDK 35 before it launches an activity tab. No tab of this app
 * is an SDK-sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so every tab intent takes the ordinary launch path.
		return false;
	}
}
