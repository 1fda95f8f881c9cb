/*
 * Runs the first-run path with Robolectric and writes a picture of the screen it ends on.
 * Robolectric records the intents an activity starts instead of launching them, so each next
 * activity is built from the intent its predecessor recorded: launcher, then guide, then a visible
 * launcher. That launcher's decor view is drawn into a bitmap and written as a PNG.
 */
package com.midelia.android.prometheus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.midelia.android.prometheus.guide.GuideActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServers;

/**
 * The README's start: the servers in stubs/, then the launcher activity in Robolectric as the
 * Android host (first run: the guide, "begin", the tabs), the screen saved as a PNG
 * (-Dscreen=FILE, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		StubServers.ensureStarted();
		MainActivity first = AppStart.launchFirstRun();
		// The guide is built from the intent the first launcher recorded when it sent the user
		// there.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
				shadowOf((Activity) first).getNextStartedActivity()).setup().get();
		guide.beginBtn.performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf((Activity) guide).getNextStartedActivity()).setup().visible().get();
		// Runs work still queued on the main looper after setup before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode on the class is what makes this draw real pixels into the
		// bitmap.
		screen.draw(new Canvas(bitmap));
		String file = System.getProperty("screen", "target/start.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + file);
	}
}
