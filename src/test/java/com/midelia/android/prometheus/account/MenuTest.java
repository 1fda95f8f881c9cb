/*
 * Checks the account tab's menu dialog. Confirming quit logs out, finishes the launcher and
 * empties SysApplication's activity list. Which rows show depends on the login and on a stored ID
 * card. The QR row opens a screen whose image is decoded back with ZXing. The about screen shows
 * the version and opens its web address.
 */
package com.midelia.android.prometheus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.midelia.android.prometheus.R;
import com.midelia.android.prometheus.SysApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AccountTestBase {

	/**
	 * Stores the hash of 123456 as a previous login, so opening the tab logs in by itself; the
	 * mobile must already be registered with that password.
	 */
	private Activity loggedIn(String mobile) throws Exception {
		loggedInBefore(mobile, "123456");
		Activity account = openAccountTab();
		waitFor(accountViewShown(account));
		return account;
	}

	/** quit from the menu, confirmed: logged out and the app's activities end. */
	@Test
	public void quitLogsOutAndEnds() throws Exception {
		Activity account = loggedIn(freshUser());
		// Quit only asks first; logging out happens after the positive button of the latest alert
		// dialog is pressed.
		openMenu(account).findViewById(R.id.closebtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", Account.getSharedPreOfLogin(account).getString("logged", ""));
		assertTrue(main.isFinishing());
		// The app tracks its open activities in this list, and a confirmed quit must leave it
		// empty.
		assertTrue(SysApplication.getInstance().mList.isEmpty());
	}

	/** Not logged in: no pattern or password rows; logged in: those rows, and the QR row only with an ID card. */
	@Test
	public void rowsFollowLoginAndIdCard() throws Exception {
		Dialog menu = openMenu(openAccountTab());
		assertEquals(View.GONE, menu.findViewById(R.id.setimgpsw).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.resetpsw).getVisibility());
		// checkbtn is the QR row; a fresh user has no ID card stored, so it stays hidden even
		// after login.
		assertEquals(View.GONE, menu.findViewById(R.id.checkbtn).getVisibility());
		menu = openMenu(loggedIn(freshUser()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.setimgpsw).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.resetpsw).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.checkbtn).getVisibility());
	}

	/** with an ID card stored, the menu's QR code encodes "CUSTOMER" and the card number. */
	@Test
	public void qrCodeOfTheIdCard() throws Exception {
		final Activity account = loggedIn("13800000001");
		// The QR row needs the idcardno the login stores, so the test waits until it is there.
		waitFor(() -> Account.getSharedPreOfLogin(account).getString("idcardno", null) != null);
		openMenu(account).findViewById(R.id.checkbtn).performClick();
		QrCodeActivity qr = startNext(QrCodeActivity.class);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
		// The shown bitmap's ARGB pixels are fed to ZXing's reader, which binarises them and
		// decodes the text; the encoded text must be "CUSTOMER" followed by the stored card
		// number.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		assertEquals("CUSTOMER110105198001011238", text);
	}

	/** about shows the package's version; its web address opens a view intent. */
	@Test
	public void aboutShowsVersionAndOpensSite() throws Exception {
		openMenu(openAccountTab()).findViewById(R.id.aboutbtn).performClick();
		AboutSys about = startNext(AboutSys.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versiontxt)).getText().toString());
		about.findViewById(R.id.webadd).performClick();
		// The web-address click is read from the application's queue of started intents.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent's data must be exactly the about screen's urlstr.
		assertEquals(about.urlstr, view.getDataString());
	}
}
