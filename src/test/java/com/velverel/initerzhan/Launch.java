package com.velverel.initerzhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import name.wwd.util.LhzUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the host. With the stand-in game server up, it puts the device in the state of a
 * phone with the game on it, starts InitActivity as the launcher icon does, and prints what the screen shows.
 *
 *   java stubs/server/gameserver/GameServer.java 8081 stubs/server/data
 *   mvn test -Dtest=Launch -Dstandin.port=8081 -Dgame=VERSIONCODE:PACKAGE
 *
 * The default test run skips it (its name is no test's name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Rule
	public GamePhone phone = new GamePhone();

	@Test
	public void launch() {
		String game = System.getProperty("game");
		// The value must hold a colon, as in 3:com.game.a.
		if (game == null || !game.contains(":")) {
			throw new IllegalArgumentException("give the installed game as -Dgame=VERSIONCODE:PACKAGE");
		}
		// Code before the colon, package after; a non-numeric code throws NumberFormatException,
		// and text after a second colon is ignored.
		GamePhone.install(game.split(":")[1], Integer.parseInt(game.split(":")[0]), "二战前线", null);
		// erzhan.txt gets the same line, so the launch treats that game as the one to run.
		LhzUtil.saveTxt(game);
		Activity activity = Robolectric.buildActivity(InitActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		phone.settle();

		System.out.println("== " + activity.getLocalClassName() + " shows:");
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still on screen is printed; a dismissed one stays the latest.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + GamePhone.dialogText());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				// A button the dialog lacks is null, and print writes nothing for it.
				print(dialog.getButton(which));
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("moved to: " + (next == null ? "-" : next.getComponent().getClassName()));
	}

	static void print(View view) {
		// Containers only recurse; just visible leaves with text are printed.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
		}
	}
}
