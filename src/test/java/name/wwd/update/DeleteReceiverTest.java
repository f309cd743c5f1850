/*
 * Tests DeleteReceiver's handling of package added and removed broadcasts. broadcast passes an
 * intent with a package: URI straight to the onReceive of every registered DeleteReceiver whose
 * filter has the action, then returns the next started activity or null. The tests set the game
 * version in memory and in saved storage and check what the receiver deletes, resets and launches.
 */
package name.wwd.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velverel.initerzhan.GamePhone;
import com.velverel.initerzhan.UpdaterActivity;
import com.velverel.initerzhan.bean.VelverelGameversion;

import java.io.File;

import name.wwd.util.LhzUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeleteReceiverTest {
	@Rule
	public GamePhone phone = new GamePhone();

	/** Hands the broadcast to the manifest's receiver as the system does (Robolectric's own delivery drops the data scheme). */
	static Intent broadcast(String action, String packageName) {
		// When no registered receiver matches the action, nothing is delivered and only the
		// activity queue is read.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof DeleteReceiver && wrapper.intentFilter.hasAction(action)) {
				wrapper.broadcastReceiver.onReceive(GamePhone.context(), new Intent(action, Uri.parse("package:" + packageName)));
			}
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void installedGameDeletesTheDownloadResetsTheVersionAndStartsIt() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), UpdaterActivity.apkFileName);
		apk.createNewFile();
		// The game version is set both in the static field and in saved storage, so the test can
		// check that the receiver resets both.
		CommonUtil.gameversion = new VelverelGameversion(3, "com.game.a");
		CommonUtil.setVelverelGameversion(GamePhone.context(), CommonUtil.gameversion);
		LhzUtil.saveTxt("3:com.game.a");
		// A broadcast for any other package must leave the download, the version and the activity
		// queue untouched.
		assertNull(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other"));
		assertTrue(apk.exists());
		assertEquals("com.game.a", CommonUtil.getVelverelGameversion(GamePhone.context()).getPackageName());
		// Installing the tracked game deletes the downloaded APK, nulls the field, blanks the
		// saved package name and launches the game's Prologue activity.
		Intent started = broadcast(Intent.ACTION_PACKAGE_ADDED, "com.game.a");
		assertFalse(apk.exists());
		assertNull(CommonUtil.gameversion);
		assertEquals("", CommonUtil.getVelverelGameversion(GamePhone.context()).getPackageName());
		assertEquals("com.game.a/name.wwd.update.Prologue", started.getComponent().flattenToString());
	}

	@Test
	public void removedGameReopensTheUpdaterWhileAGameIsSet() throws Exception {
		LhzUtil.saveTxt("3:com.game.a");
		// The old record names the game the updater replaces, version 2 of com.game.old.
		LhzUtil.saveoldTxt("2:com.game.old");
		CommonUtil.gameversion = new VelverelGameversion(3, "com.game.a");
		assertNull(broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.other"));
		// Removing the old game reopens UpdaterActivity while a game version is set.
		assertEquals(UpdaterActivity.class.getName(),
				broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.game.old").getComponent().getClassName());
		// With no game version set, removing even the current game starts nothing.
		CommonUtil.gameversion = null;
		assertNull(broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.game.a"));
	}
}
