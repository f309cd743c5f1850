/*
 * Robolectric tests of UpdaterActivity's checks before the game starts. Each test installs
 * com.game.a at version 3 with a three-byte APK on external storage, writes a matching game line
 * and sets a device id. It then serves ww/waigua.json (black and white lists) and
 * Master/client/index (announcement URL, cracker packages, server list and update info), sometimes
 * places a downloaded APK, and starts the activity. The cheat-list check comes before the index
 * request. The flow then ends in an update dialog, an installer, the announcement or the game's
 * Prologue activity, and requests() shows which calls reached the server.
 */
package com.velverel.initerzhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import com.velverel.initerzhan.jiaoming.DiffTool;

import name.wwd.update.CommonUtil;
import name.wwd.util.LhzUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {
	/**
	 * Bodies for the updateContent object. UPDATE takes the old APK's MD5 and the mustUpdate flag
	 * through String.format, and offers a 31457280-byte APK or a 524288-byte patch built for
	 * version code 3.
	 */
	static final String NO_UPDATE = "\"needUpdate\":false";
	static final String UPDATE = "\"needUpdate\":true,\"apkSize\":31457280,\"patchSize\":524288,\"usingDiffPatch\":true,"
			+ "\"patchedApkVersionCode\":3,\"apkSignatureSame\":true,\"apkUrl\":\"http://203.0.113.1/new.apk\","
			+ "\"patchUrl\":\"http://203.0.113.1/new.patch\",\"oldApkMd5\":\"%s\",\"mustUpdate\":%s";

	@Rule
	public GamePhone phone = new GamePhone();
	ActivityController<UpdaterActivity> controller;
	File installedApk;

	/**
	 * Wraps a loadUrl, the body of the crackers array and the body of updateContent into an index
	 * answer listing the single server S1.
	 */
	static String index(String loadUrl, String crackers, String updateContent) {
		return "{\"loadUrl\":\"" + loadUrl + "\",\"crackers\":[" + crackers + "],"
				+ "\"serverItems\":[{\"serverName\":\"S1\"}],\"updateContent\":{" + updateContent + "}}";
	}

	/**
	 * The APK is written to external storage because the patch check compares its MD5.
	 */
	@Before
	public void gameInstalled() throws Exception {
		installedApk = new File(Environment.getExternalStorageDirectory(), "installed.apk");
		Files.write(installedApk.toPath(), new byte[] { 1, 2, 3 });
		GamePhone.install("com.game.a", 3, "二战前线", installedApk);
		LhzUtil.saveTxt("3:com.game.a");
		TelephonyManager tm = (TelephonyManager) GamePhone.context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("86000");
	}

	@After
	public void leave() {
		// Only the last activity built by start() is paused; tests that never call start leave
		// controller null.
		if (controller != null) {
			controller.pause();
		}
	}

	UpdaterActivity start() {
		// setup runs create, start and resume; settle then runs the background checks and shows
		// their dialogs.
		controller = Robolectric.buildActivity(UpdaterActivity.class).setup();
		phone.settle();
		return controller.get();
	}

	static String gameStarted(UpdaterActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().flattenToString();
	}

	/**
	 * Per the tests below, the black list matches installed app labels that contain its word, and
	 * the white list exempts packages whose names start with an entry.
	 */
	void serveCheatLists() throws Exception {
		phone.serve("ww/waigua.json", "{\"blackList\":[\"变速\"],\"whiteList\":[\"com.trusted\"]}");
	}

	@Test
	public void cheatToolStopsTheUpdater() throws Exception {
		serveCheatLists();
		GamePhone.install("com.cheat.speed", 1, "变速齿轮", null);
		UpdaterActivity activity = start();
		// The dialog names the flagged app's label between the hasplus and mustins strings, and
		// the index is never requested.
		assertEquals(activity.getString(R.string.hasplus) + "变速齿轮\n" + activity.getString(R.string.mustins),
				GamePhone.dialogText());
		assertFalse(phone.requests().contains("/Master/client/index"));
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void whitelistedToolDoesNotStopTheUpdater() throws Exception {
		serveCheatLists();
		GamePhone.install("com.trusted.speed", 1, "变速助手", null);
		phone.serve("Master/client/index", index("", "", NO_UPDATE));
		UpdaterActivity activity = start();
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(activity));
	}

	@Test
	public void emptyWhiteListLeavesTheBlackListInForceAndEmptyBlackListFlagsNone() throws Exception {
		phone.serve("ww/waigua.json", "{\"blackList\":[\"变速\"],\"whiteList\":[]}");
		GamePhone.install("com.cheat.speed", 1, "变速齿轮", null);
		start();
		assertTrue(GamePhone.dialogText().contains("变速齿轮"));
		// Serving new lists and starting again shows the lists are fetched on each start; an empty
		// black list flags nothing, even with the cheat still installed.
		phone.serve("ww/waigua.json", "{\"blackList\":[],\"whiteList\":[\"com.trusted\"]}");
		phone.serve("Master/client/index", index("", "", NO_UPDATE));
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(start()));
	}

	@Test
	public void noUpdateDueReportsAppsOnceWritesServersAndStartsTheGame() throws Exception {
		phone.serve("Master/client/index", index("", "", NO_UPDATE));
		UpdaterActivity activity = start();
		String requests = phone.requests();
		// The index query carries the source, the channel package, the version code and the device
		// id set in gameInstalled.
		assertTrue(requests, requests.contains(
				"GET /Master/client/index source=android&channlePackageName=com.game.a&versionCode=3&deviceToken=86000"));
		assertTrue(requests, requests.contains("POST /Master/client/apkList "));
		assertTrue(requests, requests.contains("GET /ww/waigua.json"));
		assertEquals("[{\"serverName\":\"S1\"}]", LhzUtil.readserverTxt());
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(activity));
		// The started intent was consumed above, so null here shows the game was started only
		// once.
		assertNull(gameStarted(activity));
		// A second start must not post the app list again: the log holds exactly one apkList
		// request, counted as the split pieces minus one.
		start();
		assertEquals(1, phone.requests().split("/Master/client/apkList").length - 1);
	}

	@Test
	public void installedCrackerStopsTheGameStart() throws Exception {
		GamePhone.install("com.cracker", 1, "破解器", null);
		phone.serve("Master/client/index", index("", "{\"packageName\":\"com.cracker\"}", NO_UPDATE));
		UpdaterActivity activity = start();
		assertTrue(GamePhone.dialogText().contains("破解器"));
		assertNull(gameStarted(activity));
	}

	@Test
	public void indexErrorShowsDialogWhoseAgainAsksAgain() throws Exception {
		serveCheatLists();
		UpdaterActivity activity = start();
		// With no index file the server's error text reaches the dialog; serving the file before
		// the retry lets the second request succeed.
		assertTrue(GamePhone.dialogText().startsWith("no file at /Master/client/index"));
		phone.serve("Master/client/index", index("", "", NO_UPDATE));
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(activity));
	}

	@Test
	public void noServerAnswerShowsErrorDialogWhoseExitCloses() throws Exception {
		// Nothing is served and no GameServer runs, so the request fails and the generic error
		// dialog appears.
		UpdaterActivity activity = start();
		assertEquals(activity.getString(R.string.error), GamePhone.dialogText());
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closedBeforeTheServerAnswersShowsNoDialog() throws Exception {
		Robolectric.buildActivity(UpdaterActivity.class).setup().pause().stop().destroy();
		phone.settle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void dueUpdateShowsOldSizeStruckAndPatchSizeWhereThePatchFits() throws Exception {
		// The MD5 matches the installed APK, so the patch applies: the old size is shown struck
		// through, and the patch size is given as 524288 / 1024 = 512KB.
		phone.serve("Master/client/index", index("", "", String.format(UPDATE, DiffTool.getMD5(installedApk), true)));
		UpdaterActivity activity = start();
		View sizes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		TextView oldSize = (TextView) sizes.findViewById(R.id.msg);
		assertEquals(activity.getString(R.string.oldsize) + "33M", oldSize.getText().toString());
		assertTrue((oldSize.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(activity.getString(R.string.newsize) + "512KB\n",
				((TextView) sizes.findViewById(R.id.msg1)).getText().toString());
		// The negative button here starts UpdaterService.
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("name.wwd.update.UpdaterService",
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void dueUpdateForOtherApkShowsApkSizeAndCancelCloses() throws Exception {
		// An MD5 that does not match sets noDiffPatch, and the full APK size shows as 31457280 /
		// 1024 / 1024 = 30M.
		phone.serve("Master/client/index", index("", "", String.format(UPDATE, "0123", true)));
		UpdaterActivity activity = start();
		TextView newSize = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.msg1);
		assertEquals(activity.getString(R.string.newsize) + "30M\n", newSize.getText().toString());
		assertTrue(CommonUtil.noDiffPatch);
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forcedUpdateOffWifiAsksFirst() throws Exception {
		// On a mobile connection, pressing update first shows a second dialog ending in canntpass
		// for a forced update; the service starts only after that dialog's positive button.
		GamePhone.connect(ConnectivityManager.TYPE_MOBILE);
		phone.serve("Master/client/index", index("", "", String.format(UPDATE, "", true)));
		UpdaterActivity activity = start();
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedService());
		assertTrue(GamePhone.dialogText().endsWith(activity.getString(R.string.canntpass) + "\n"));
		phone.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("name.wwd.update.UpdaterService",
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void optionalUpdateCancelGoesOnToTheGame() throws Exception {
		// With mustUpdate false, declining shows a dialog ending in canpass, whose negative button
		// goes on to the game.
		phone.serve("Master/client/index", index("", "", String.format(UPDATE, "", false)));
		UpdaterActivity activity = start();
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(GamePhone.dialogText().endsWith(activity.getString(R.string.canpass) + "\n"));
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(activity));
	}

	void downloadedApk() throws Exception {
		// Only the length of the file at the download path is set, to 21 MB; its content stays
		// empty.
		RandomAccessFile apk = new RandomAccessFile(
				new File(Environment.getExternalStorageDirectory(), UpdaterActivity.apkFileName), "rw");
		apk.setLength(21 * 1024 * 1024);
		apk.close();
	}

	@Test
	public void downloadedApkBringsTheInstallDialog() throws Exception {
		downloadedApk();
		phone.serve("Master/client/index", index("", "", String.format(UPDATE, "", true)));
		UpdaterActivity activity = start();
		assertEquals("本地存在二战前线安装包", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		// The install intent is ACTION_VIEW on the downloaded file's path.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith("/erzhanqianxian.apk"));
	}

	@Test
	public void downloadedApkWithOtherSignatureAsksToUninstallTheOldGame() throws Exception {
		downloadedApk();
		// apkSignatureSame false turns the dialog into a request to uninstall the installed
		// package first.
		phone.serve("Master/client/index",
				index("", "", String.format(UPDATE, "", true).replace("\"apkSignatureSame\":true", "\"apkSignatureSame\":false")));
		UpdaterActivity activity = start();
		assertEquals(activity.getString(R.string.change), GamePhone.dialogText());
		phone.click(AlertDialog.BUTTON_POSITIVE);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.game.a", uninstall.getDataString());
	}

	@Test
	public void announcementShowsAndItsStartButtonStartsTheGame() throws Exception {
		phone.serve("Master/client/index", index("http://203.0.113.1/notice.html", "", NO_UPDATE));
		UpdaterActivity activity = start();
		WebView web = (WebView) activity.findViewById(R.id.webViewtest);
		assertEquals("http://203.0.113.1/notice.html?deviceId=86000", shadowOf(web).getLastLoadedUrl());
		View startButton = activity.findViewById(R.id.btnstart);
		assertNotEquals(View.VISIBLE, startButton.getVisibility());
		assertNull(gameStarted(activity));
		// The page finish is fired by hand. The start button appears later, so the loop idles the
		// main looper up to 50 times, 100 ms apart, until the button is visible.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		for (int i = 0; i < 50 && startButton.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, web.getVisibility());
		startButton.performClick();
		assertEquals("com.game.a/name.wwd.update.Prologue", gameStarted(activity));
	}

	@Test
	public void missingGameOffersToUninstallTheLauncherOrTryAgain() throws Exception {
		LhzUtil.saveTxt("3:com.game.gone");
		// checkActivities makes starting an activity that no package provides fail, which is the
		// case for com.game.gone's Prologue.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		phone.serve("Master/client/index", index("", "", NO_UPDATE));
		UpdaterActivity activity = start();
		assertEquals(activity.getString(R.string.nextstep), GamePhone.dialogText());
		// Exactly one dialog is shown; its negative button rewrites the game line with version 2
		// and starts InitActivity again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("2:com.game.gone", LhzUtil.readTxt());
		assertEquals(InitActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
