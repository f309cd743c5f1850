/*
 * Robolectric tests of InitActivity's start screen, driven through the GamePhone rule. Each test
 * serves a server list under Master/client/serversMappingChannel, installs packages, writes the
 * game line through LhzUtil.saveTxt and optionally an old line through saveoldTxt, then launches
 * the activity and settles. The tests check which screen is started next, which dialog or toast
 * shows, and what CommonUtil records. Several cases cover an old line naming another package,
 * where the dialog offered depends on whether one or several channel packages are installed.
 */
package com.velverel.initerzhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import name.wwd.update.CommonUtil;
import name.wwd.util.LhzUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
	@Rule
	public GamePhone phone = new GamePhone();

	/**
	 * Builds one server entry in the JSON shape the list uses, with status as serverStatus.id and
	 * the package as the only channel; for example server("S1", false, 2, "com.game.a") starts
	 * {"serverName":"S1","filter":false,"serverStatus":{"id":2}.
	 */
	static String server(String name, boolean filter, int status, String packageName) {
		return "{\"serverName\":\"" + name + "\",\"filter\":" + filter + ",\"serverStatus\":{\"id\":" + status
				+ "},\"channelVoList\":[{\"channlePackageName\":\"" + packageName
				+ "\",\"activtiyURL\":\"\",\"bbsURL\":\"\"}]}";
	}

	/** S1 (com.game.a) and S2 (com.game.b, in maintenance); erzhan.txt names com.game.a. */
	InitActivity launch(boolean firstFiltered, String oldLine, String... installed) throws Exception {
		// The list is served before launch because InitActivity requests it as it starts; S1 is
		// first, so firstFiltered decides whether the start screen is skipped.
		phone.serve("Master/client/serversMappingChannel", "[" + server("S1", firstFiltered, 2, "com.game.a") + ","
				+ server("S2", false, 3, "com.game.b") + "]");
		for (String packageName : installed) {
			// Every installed package gets version 3 and its own name as label.
			GamePhone.install(packageName, 3, packageName, null);
		}
		// The game line has the form version:package; version 3 matches the installed com.game.a,
		// so gameversion reads 3.
		LhzUtil.saveTxt("3:com.game.a");
		if (oldLine != null) {
			LhzUtil.saveoldTxt(oldLine);
		}
		// Launched with the MAIN/LAUNCHER intent, as the home screen does, then settled so the
		// server-list task and its UI follow-up finish before the test looks.
		InitActivity activity = Robolectric.buildActivity(InitActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		phone.settle();
		return activity;
	}

	static String nextStarted(InitActivity activity) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started activity or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	@Test
	public void startScreenShownWhenFirstServerIsNotFiltered() throws Exception {
		// Threads alive before launch are recorded, so only Timer threads started by this launch
		// are checked afterwards.
		Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
		InitActivity activity = launch(false, null, "com.game.a");
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread) && thread.getName().startsWith("Timer-")) {
				thread.join(1000); // the loading screen's animation timer stops with its view
				assertFalse(thread.isAlive());
			}
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_startgame).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_listser).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(nextStarted(activity));
		assertEquals(3, CommonUtil.gameversion.getVersionCode());
	}

	@Test
	public void startButtonRecordsLastGameAndOpensUpdater() throws Exception {
		InitActivity activity = launch(false, null, "com.game.a");
		activity.findViewById(R.id.btn_startgame).performClick();
		// S1 is the server the start button enters, so only its last-played time is set; S2 stays
		// 0.
		assertTrue(CommonUtil.getLastgame(activity, "S1") > 0);
		assertEquals(0, CommonUtil.getLastgame(activity, "S2"));
		assertEquals(".UpdaterActivity", nextStarted(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverListButtonOpensServerList() throws Exception {
		InitActivity activity = launch(false, null, "com.game.a");
		activity.findViewById(R.id.btn_listser).performClick();
		assertEquals(".ListServerActivity", nextStarted(activity));
	}

	@Test
	public void filteredFirstServerGoesStraightToUpdater() throws Exception {
		InitActivity activity = launch(true, null, "com.game.a");
		assertEquals(".UpdaterActivity", nextStarted(activity));
	}

	@Test
	public void missingErzhanTxtShowsServerErrorDialogThatExits() throws Exception {
		// Unlike launch, this test writes no game line before starting.
		phone.serve("Master/client/serversMappingChannel", "[" + server("S1", false, 2, "com.game.a") + "]");
		InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		phone.settle();
		assertEquals(activity.getString(R.string.server_error), GamePhone.dialogText());
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noServerAnswerShowsToastAndStoreDialog() throws Exception {
		// A game line is written, but nothing is served and no GameServer runs, so the request
		// fails; the activity shows a toast, then the store dialog, and leaves CommonUtil.data
		// empty.
		LhzUtil.saveTxt("3:com.game.a");
		InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		phone.settle();
		assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.store), GamePhone.dialogText());
		assertTrue(CommonUtil.data.isEmpty());
	}

	@Test
	public void closedBeforeTheServerAnswersShowsNothing() throws Exception {
		LhzUtil.saveTxt("3:com.game.a");
		// The activity is destroyed before settle runs its background task, so that task's result
		// must show no toast or dialog.
		Robolectric.buildActivity(InitActivity.class).setup().pause().stop().destroy();
		phone.settle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void oldGameWithOneChannelInstalledOffersPlayOldWhichSwitchesTheGame() throws Exception {
		// With S1 filtered and an old line for another package, the dialog appears at launch. With
		// one channel installed, its positive button reads playnow and the neutral one is hidden;
		// the negative button switches gameversion to the old package at version 2.
		InitActivity activity = launch(true, "2:com.game.old", "com.game.a");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.playnow), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("com.game.old", CommonUtil.gameversion.getPackageName());
		assertEquals(2, CommonUtil.gameversion.getVersionCode());
		assertEquals(".UpdaterActivity", nextStarted(activity));
	}

	@Test
	public void oldGameWithSeveralChannelsInstalledOffersOtherServer() throws Exception {
		// With com.game.b also installed, the positive button becomes otherserver and leads to the
		// server list.
		InitActivity activity = launch(true, "2:com.game.old", "com.game.a", "com.game.b");
		assertEquals(activity.getString(R.string.otherserver),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(".ListServerActivity", nextStarted(activity));
	}

	@Test
	public void startScreenWithOldGameAsksOnStart() throws Exception {
		// Without the filter the start screen shows first, and the old-line dialog appears only
		// once Start is pressed; its positive button keeps com.game.a.
		InitActivity activity = launch(false, "2:com.game.old", "com.game.a");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.btn_startgame).performClick();
		assertEquals(activity.getString(R.string.systemtip), GamePhone.dialogText());
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.game.a", CommonUtil.gameversion.getPackageName());
		assertEquals(".UpdaterActivity", nextStarted(activity));
	}

	@Test
	public void startScreenWithOldGameAndSeveralChannelsOffersOtherServerOnStart() throws Exception {
		InitActivity activity = launch(false, "2:com.game.old", "com.game.a", "com.game.b");
		activity.findViewById(R.id.btn_startgame).performClick();
		assertEquals(activity.getString(R.string.otherserver),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Here too the negative button switches to the old game before opening the updater.
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("com.game.old", CommonUtil.gameversion.getPackageName());
		assertEquals(".UpdaterActivity", nextStarted(activity));
	}

	@Test
	public void oldLineOfTheSameGameIsNoChoice() throws Exception {
		// The old line names the same package as the game line, so Start goes straight to the
		// updater with no dialog, even with several channels installed.
		InitActivity activity = launch(false, "1:com.game.a", "com.game.a", "com.game.b");
		activity.findViewById(R.id.btn_startgame).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(".UpdaterActivity", nextStarted(activity));
	}
}
