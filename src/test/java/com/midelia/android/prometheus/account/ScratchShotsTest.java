package com.midelia.android.prometheus.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import com.midelia.android.prometheus.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShotsTest extends AccountTestBase {
	static void shot(View v, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test
	public void shots() throws Exception {
		Activity account = openAccountTab();
		idle();
		shot(main.getWindow().getDecorView(), "login");
		Dialog menu = openMenu(account);
		idle();
		shot(menu.getWindow().getDecorView(), "menu_login");
		Activity set = Robolectric.buildActivity(SquarePswActivity.class, new Intent(app, SquarePswActivity.class).putExtra("type", "set")).setup().visible().get();
		idle();
		SquarePswActivity.CheckupPsw("12");
		shot(set.getWindow().getDecorView(), "pattern");
		Activity reg = Robolectric.buildActivity(Register.class).setup().visible().get();
		idle();
		shot(reg.getWindow().getDecorView(), "register");
		loggedInBefore("13800000001", "123456");
		Activity acc2 = openAccountTab();
		waitFor(accountViewShown(acc2));
		waitFor(() -> Account.getSharedPreOfLogin(acc2).getString("idcardno", null) != null);
		Dialog menu2 = openMenu(acc2);
		idle();
		shot(menu2.getWindow().getDecorView(), "menu_logged");
		Account.UIHandler.sendEmptyMessage(5); idle();
		shot(main.getWindow().getDecorView(), "neterr");
		Account.UIHandler.sendEmptyMessage(4); idle();
		shot(main.getWindow().getDecorView(), "erro");
	}
}
