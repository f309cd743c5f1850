/*
 * JUnit rule that puts Robolectric into the device state the game's tests need. before() routes
 * AsyncTask work to a paused executor, mounts external storage, reports a Wi-Fi connection, and
 * resets the static flags and server list that the app code keeps between tests. serve() writes
 * files under a temporary folder and starts a GameServer on the first call; its request log is
 * kept in memory for requests(). Background tasks run only when settle() drains the executor, so
 * tests call settle(), directly or through click, after any action that starts one.
 */
package com.velverel.initerzhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import name.wwd.update.ClientIndex;
import name.wwd.update.CommonUtil;
import name.wwd.update.JsontrUtil;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A phone with the game on it: sdcard mounted, network connected, and the stand-in game server that serve() fills. */
public class GamePhone extends ExternalResource {
	/**
	 * AsyncTask work waits here until settle runs it, so tests decide when background work
	 * happens.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private final TemporaryFolder serverData = new TemporaryFolder();
	private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
	private GameServer server;

	@Override
	protected void before() throws Throwable {
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		connect(ConnectivityManager.TYPE_WIFI);
		// Static fields outlive a test in the same JVM, so each one is reset before every test.
		CommonUtil.noDiffPatch = false;
		CommonUtil.isDowning = false;
		ClientIndex.isUpdating = false;
		JsontrUtil.dataserverList.clear();
		// The folder must exist before serve() writes into it.
		serverData.create();
	}

	@Override
	protected void after() {
		// The server exists only if the test called serve.
		if (server != null) {
			server.stop();
		}
		serverData.delete();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void connect(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Installs a package with the game's name.wwd.update.Prologue activity. */
	public static void install(String packageName, int versionCode, String label, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// A null apk leaves sourceDir null, for tests that never read the installed APK file.
		info.applicationInfo.sourceDir = apk == null ? null : apk.getPath();
		shadowOf(context().getPackageManager()).installPackage(info);
		// Gives the package a component with that class name, so intents aimed at the game's
		// Prologue activity resolve.
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(
				new ComponentName(packageName, "name.wwd.update.Prologue"));
	}

	/** The stand-in server answers path with this file from now on. */
	public void serve(String path, byte[] content) throws IOException {
		File file = new File(serverData.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		// The server starts once, on the first serve; later calls only add or overwrite files
		// under the same root.
		if (server == null) {
			// The port comes from the http.proxyPort system property; the PrintStream flushes each
			// line into the requests buffer.
			server = new GameServer(Integer.getInteger("http.proxyPort"), serverData.getRoot(),
					new PrintStream(requests, true, "UTF-8"));
		}
	}

	public void serve(String path, String content) throws IOException {
		serve(path, content.getBytes(StandardCharsets.UTF_8));
	}

	/** What the stand-in server printed: a line a request. */
	public String requests() {
		return new String(requests.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The latest dialog's text: its own TextView where it has one, else its message. */
	public static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		return view instanceof TextView ? ((TextView) view).getText().toString() : shadowOf(dialog).getMessage().toString();
	}

	/** Clicks a button of the latest dialog. */
	public void click(int whichButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		settle();
	}

	/** Runs the background tasks and the main looper until neither has work left. */
	public void settle() {
		// Idles the main looper first so posted UI work runs, then runs every queued task. It
		// loops while runAll ran at least one task, because a finished task may post UI work that
		// queues another task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}
}
