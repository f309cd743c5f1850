/*
 * Robolectric tests of the game update download: each test serves an update index and files
 * through the GamePhone rule, opens UpdaterActivity, presses download and runs the UpdaterService
 * it starts until the service stops itself. gameInstalled installs a random old APK as version 3
 * of com.game.a and serves a new APK built from it. The tests then check whether the whole APK or
 * a bsdiff patch was fetched, what the activity shows, and whether the installer or an uninstall
 * was started.
 */
package com.velverel.initerzhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.velverel.initerzhan.jiaoming.DiffTool;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import name.wwd.update.ClientIndex;
import name.wwd.update.CommonUtil;
import name.wwd.update.UpdaterService;
import name.wwd.util.LhzUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceTest {
	@Rule
	public GamePhone phone = new GamePhone();
	byte[] oldApk = new byte[300 * 1024];
	byte[] newApk;
	File installedApk;
	File downloaded;

	@Before
	public void gameInstalled() throws Exception {
		// Seed 7 gives the same old APK bytes on every run, so the patch made from it is the same
		// each time.
		new Random(7).nextBytes(oldApk);
		// copyOf pads the new APK with 1000 zero bytes, and the flipped low bit of byte 500 adds a
		// change inside the old range, so a patch has to carry both an edit and an addition.
		newApk = Arrays.copyOf(oldApk, oldApk.length + 1000);
		newApk[500] ^= 1;
		installedApk = new File(Environment.getExternalStorageDirectory(), "installed.apk");
		Files.write(installedApk.toPath(), oldApk);
		downloaded = new File(Environment.getExternalStorageDirectory(), UpdaterActivity.apkFileName);
		GamePhone.install("com.game.a", 3, "二战前线", installedApk);
		// Records the same version and package pair that the install above uses.
		LhzUtil.saveTxt("3:com.game.a");
		phone.serve("new.apk", newApk);
	}

	/**
	 * Makes a bsdiff patch with jbsdiff that turns oldApk into newApk, for tests that serve it as
	 * new.patch.
	 */
	byte[] patch() throws Exception {
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(oldApk, newApk, patch);
		return patch.toByteArray();
	}

	/** Starts UpdaterActivity with an update due, presses download, and runs the service it starts. */
	UpdaterActivity download(String oldApkMd5, boolean signatureSame) throws Exception {
		// oldApkMd5 fills the update entry's format slot, and the apkSignatureSame flag in that
		// entry is rewritten to signatureSame; the tests show that a value equal to the installed
		// APK's MD5 leads to a patch download.
		phone.serve("Master/client/index", UpdaterActivityTest.index("", "", String.format(UpdaterActivityTest.UPDATE,
				oldApkMd5, true).replace("\"apkSignatureSame\":true", "\"apkSignatureSame\":" + signatureSame)));
		UpdaterActivity activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
		// settle runs the pending work so that the update dialog is showing before its button is
		// pressed.
		phone.settle();
		phone.click(AlertDialog.BUTTON_NEGATIVE);
		// The service is built from the intent the activity started, and startCommand runs its
		// start command as the system would.
		UpdaterService service = Robolectric.buildService(UpdaterService.class,
				shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
		// Both flags are set while the download is under way and must be cleared again once the
		// service has stopped.
		assertTrue(ClientIndex.isUpdating && CommonUtil.isDowning);
		phone.settle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ClientIndex.isUpdating || CommonUtil.isDowning);
		return activity;
	}

	/**
	 * Takes the next started activity off the queue and returns it only when it is an ACTION_VIEW
	 * intent, so any other intent or an empty queue gives null.
	 */
	static Intent installerOpened() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : null;
	}

	@Test
	public void fullDownloadShowsProgressAndOpensTheInstaller() throws Exception {
		// An MD5 that matches no file forces the download of the whole APK.
		UpdaterActivity activity = download("not the installed apk", true);
		assertTrue(CommonUtil.noDiffPatch);
		assertArrayEquals(newApk, Files.readAllBytes(downloaded.toPath()));
		String title = ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
		// For example, the downloading text followed by "(42.17%)" matches, with exactly two
		// decimal digits.
		assertTrue(title, title.matches(activity.getString(R.string.downloading) + "\\(\\d+\\.\\d\\d%\\)"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pbDownloading).getVisibility());
		assertEquals(Uri.fromFile(downloaded), installerOpened().getData());
		assertFalse(phone.requests().contains("new.patch"));
	}

	@Test
	public void patchIsMergedWithTheInstalledApk() throws Exception {
		phone.serve("new.patch", patch());
		// The MD5 of the installed APK matches, so the patch is fetched and merged with that APK.
		UpdaterActivity activity = download(DiffTool.getMD5(installedApk), true);
		assertEquals(activity.getString(R.string.checked),
				((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(DiffTool.getMD5(downloaded), md5(newApk));
		// The patch file is deleted once the merge is done.
		assertFalse(new File(Environment.getExternalStorageDirectory(), UpdaterActivity.patchFileName).exists());
		assertFalse(phone.requests().contains("new.apk"));
		assertEquals(Uri.fromFile(downloaded), installerOpened().getData());
	}

	/**
	 * Writes the bytes to a temporary file, because getMD5 takes a File.
	 */
	String md5(byte[] content) throws Exception {
		File file = File.createTempFile("apk", null);
		Files.write(file.toPath(), content);
		return DiffTool.getMD5(file);
	}

	@Test
	public void badPatchOpensNoInstaller() throws Exception {
		// Text that is not a bsdiff patch makes the merge fail, and no installer may be opened.
		phone.serve("new.patch", "not a bsdiff patch");
		download(DiffTool.getMD5(installedApk), true);
		assertNull(installerOpened());
	}

	@Test
	public void otherSignatureAsksToUninstallTheOldGame() throws Exception {
		// A different signature opens a dialog in place of the installer, and its positive button
		// must ask the system to delete com.game.a.
		UpdaterActivity activity = download("", false);
		assertNull(installerOpened());
		assertEquals(activity.getString(R.string.change), GamePhone.dialogText());
		phone.click(AlertDialog.BUTTON_POSITIVE);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.game.a", uninstall.getDataString());
	}
}
