/*
 * Drives the ID-card scan with native graphics. Card-like bitmaps are drawn, converted to NV21
 * preview bytes and handed to MipcaActivityCapture through the shadow camera's autofocus and
 * preview callbacks. The scan result then flows into BindIdCard. Each activity is built from the
 * intent its predecessor started, which next() pops in order. External storage is mounted before
 * each test because the OCR data lives on the SD card; one test unmounts it to cover its absence.
 */
package com.midelia.android.prometheus.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import com.midelia.android.prometheus.AppStart;
import com.midelia.android.prometheus.MainActivity;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.Utils;
import com.midelia.android.prometheus.account.BindIdCard;
import com.midelia.android.prometheus.guide.GuideActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdCardScanTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServers.ensureStarted();
		// This is reset to mounted for every test, since one test switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * From the first start (the guide puts the OCR data on the SD card): the no-business
	 * user scans a card; number and pictures come back, and binding sends the pictures first.
	 */
	@Test
	public void scannedCardFillsBindScreen() throws Exception {
		AppStart.launchFirstRun();
		// Each following activity is built from the intent its predecessor started, so the screens
		// run in the app's own order.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next()).setup().get();
		guide.beginBtn.performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
		final Activity account = AppStart.openTab(main, "account");
		AppStart.logIn(account, "13800000003", "123456");
		// The bind entry appears only after the login reply has been handled, so the wait polls
		// until it is shown.
		waitFor(() -> account.findViewById(R.id.gotobind) != null && account.findViewById(R.id.gotobind).isShown());
		account.findViewById(R.id.gotobind).performClick();
		BindIdCard bind = Robolectric.buildActivity(BindIdCard.class, next()).setup().get();
		bind.findViewById(R.id.takepic).performClick();
		// The scan intent is kept so its result can be delivered back to the bind screen as a
		// reply to this request.
		Intent scan = next();

		MipcaActivityCapture capture = openCapture(scan);
		focusAndFrame(nv21(frame("44010619900320345X")));
		// The capture screen finishes itself once it has read a valid number.
		waitFor(() -> capture.isFinishing());
		// Robolectric does not route activity results between activities, so the capture's result
		// code and intent are delivered to the bind screen here.
		shadowOf(bind).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("44010619900320345X", ((EditText) bind.findViewById(R.id.numberedt)).getText().toString());
		assertNotNull(((ImageView) bind.findViewById(R.id.img01)).getDrawable());
		assertNotNull(((ImageView) bind.findViewById(R.id.img02)).getDrawable());

		((EditText) bind.findViewById(R.id.nameedt)).setText("王小芳");
		bind.findViewById(R.id.submitbtn).performClick();
		// The name typed here differs from the one drawn on the card. The server's refusal toast
		// ends the binding, but the pictures have already been sent by then.
		waitFor(() -> "身份证号与姓名不符，绑定失败".equals(ShadowToast.getTextOfLatestToast()));
		// The upload is checked through the "BindIdCard" log messages gathered by uploaded().
		assertTrue(uploaded().contains("idcardnumber=idcard/"));
	}

	/** A letter among the number's digits is refused; OCR's look-alike letters become digits. */
	@Test
	public void numberRules() {
		assertTrue(CaptureActivityHandler.isNumeric("44010619900320345X"));
		assertFalse(CaptureActivityHandler.isNumeric("44010619900A20345X"));
		// The handler exists only after openCapture has fired surfaceCreated.
		CaptureActivityHandler handler = (CaptureActivityHandler) openCapture(new Intent()).getHandler();
		// Each look-alike maps to one digit: s→5, S→5, Z→2, B→8, D→0, U→0, o→0, O→0, J→0 and ?→7,
		// giving "5528000007".
		assertEquals("5528000007", handler.modifyText("sSZBDUoOJ?"));
		// Only the letter O is replaced here; the final X is kept as the check character.
		assertEquals("44010619900320345X", handler.modifyText("44O1O6199OO32O345X"));
	}

	/** A frame whose number is cut short is read, refused, and the camera focuses again. */
	@Test
	public void unreadableFrameFocusesAgain() throws Exception {
		// The OCR data is placed on the SD card directly instead of through the guide screen.
		Utils.saveLanguagePackageToSDCard(app);
		openCapture(new Intent());
		ShadowCamera camera = shadowOf(CameraManager.get().camera);
		focusAndFrame(nv21(frame("4401061990")));
		// Right after the frame no new focus request is pending; it appears later, which is why
		// waitFor polls for it.
		assertFalse(camera.hasRequestedAutoFocus());
		waitFor(() -> camera.hasRequestedAutoFocus());
	}

	/** With no SD card mounted the scan screen still opens and focuses; it finds no OCR data. */
	@Test
	public void scanScreenOpensWithoutSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNotNull(openCapture(new Intent()).getHandler());
		// Opening the screen requests focus even though no OCR data can be found.
		assertTrue(shadowOf(CameraManager.get().camera).hasRequestedAutoFocus());
	}

	private MipcaActivityCapture openCapture(Intent intent) {
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) capture.findViewById(R.id.preview_view);
		// The fake surface holder does not announce the surface itself, so each registered
		// callback is told here. The list is copied so that a callback that adds or removes
		// callbacks cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(surface.getHolder());
		}
		return capture;
	}

	/** The camera focuses and hands over one preview frame. */
	private void focusAndFrame(byte[] data) {
		ShadowCamera camera = shadowOf(CameraManager.get().camera);
		camera.invokeAutoFocusCallback(true, CameraManager.get().camera);
		// Idling after the focus result lets whatever it posted run before the frame arrives.
		shadowOf(Looper.getMainLooper()).idle();
		camera.invokePreviewCallback(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 640x480 preview: a card's name line at the top left, its number at the bottom right. */
	private static Bitmap frame(String number) {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(28);
		// Both lines use baseline coordinates, so the name sits near the top left and the 30 px
		// monospace number near the bottom right.
		canvas.drawText("姓名  王芳", 150, 110, paint);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(30);
		canvas.drawText(number, 250, 380, paint);
		return bitmap;
	}

	/** NV21 as the camera gives it: the luminance plane, then half-size interleaved chroma. */
	private static byte[] nv21(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		// The luminance plane takes one byte per pixel and the chroma plane half as many again:
		// 640×480 gives 307200 + 153600 = 460800 bytes.
		byte[] data = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
			// This is the BT.601 luminance formula. A white pixel gives ((220×255 + 128) >> 8) +
			// 16 = 219 + 16 = 235; a black pixel gives (128 >> 8) + 16 = 16.
			data[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		}
		for (int i = w * h; i < data.length; i++) {
			// A value of 128 in both chroma channels means no colour, so the frame stays grey.
			data[i] = (byte) 128;
		}
		return data;
	}

	private String uploaded() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BindIdCard")) {
			text.append(item.msg);
		}
		return text.toString();
	}

	private Intent next() {
		// Each call consumes one started intent, so the calls must follow the order in which
		// activities were started.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// counted in sleeps: Robolectric's sandbox fakes the clock
		for (int i = 0; !condition.call(); i++) {
			// With 1500 tries of 20 ms sleeps, the wait gives up after about 30 seconds, twice the
			// limit used in the socket and chat tests.
			assertTrue("timed out", i < 1500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
