/*
 * Runs one game-update download at a time. onStartCommand starts a DownloadTask only when
 * CommonUtil.isDowning is clear, and it sets that flag and ClientIndex.isUpdating until
 * onPostExecute resets both and stops the service. The task fetches either a patch, which DiffTool
 * merges with the installed APK into the target file, or the whole APK, and download broadcasts
 * progress for either. Afterwards it broadcasts DEL_SERVICE with name 0 when a game is installed
 * and the signatures differ; otherwise it opens the install screen.
 */
package name.wwd.update;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.velverel.initerzhan.UpdaterActivity;
import com.velverel.initerzhan.bean.VelverelGameversion;
import com.velverel.initerzhan.jiaoming.DiffTool;
import com.velverel.initerzhan.jiaoming.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** 下载游戏更新（整包或差分包），下载完成后打开安装界面 */
public class UpdaterService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while a download runs does nothing but return START_NOT_STICKY.
		if (!CommonUtil.isDowning) {
			ClientIndex.isUpdating = true;
			CommonUtil.isDowning = true;
			new DownloadTask().execute();
		}
		return START_NOT_STICKY;
	}

	private final class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			ClientIndex.UpdateContent updateContent = ClientIndex.getInstance().updateContent;
			VelverelGameversion gameversion = CommonUtil.gameversion;
			String oldApkPath = SystemHelper.getApkFilePath(UpdaterService.this, gameversion);
			File externalStorageDir = Environment.getExternalStorageDirectory();
			File apkFile = new File(externalStorageDir, UpdaterActivity.apkFileName);
			try {
				// The patch path needs all four conditions: the server offers a patch, noDiffPatch
				// was not set, the installed APK's path is known, and the patch was built for the
				// installed version code; any other case downloads the full APK.
				if (updateContent.usingDiffPatch && !CommonUtil.noDiffPatch && oldApkPath != null
						&& updateContent.patchedApkVersionCode == gameversion.getVersionCode()) {
					File patchFile = new File(externalStorageDir, UpdaterActivity.patchFileName);
					download(updateContent.patchUrl, patchFile);
					// Broadcast between the patch download and the merge, with name 1;
					// onPostExecute uses name 0.
					sendBroadcast(new Intent(UpdaterActivity.DEL_SERVICE).putExtra("name", 1));
					DiffTool.mergeApk(new File(oldApkPath), patchFile, apkFile);
					patchFile.delete();
				} else {
					download(updateContent.apkUrl, apkFile);
				}
				return true;
			} catch (IOException e) {
				Log.e("UpdaterService", "update failed: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			super.onPostExecute(downloaded);
			// A failed download skips both the uninstall broadcast and the install screen, but the
			// flags below are still cleared.
			if (downloaded) {
				if (CommonUtil.hasInitApk(UpdaterService.this, CommonUtil.gameversion)
						&& !ClientIndex.getInstance().updateContent.apkSignatureSame) {
					// 签名不同，须先卸载旧版
					sendBroadcast(new Intent(UpdaterActivity.DEL_SERVICE).putExtra("name", 0));
				} else {
					UpdaterContext.openAPKFileIntent(UpdaterService.this);
				}
			}
			ClientIndex.isUpdating = false;
			CommonUtil.isDowning = false;
			stopSelf();
		}
	}

	private void download(String url, File file) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		// getContentLength gives -1 when the server sends no length, so fileSize may be -1 in
		// every broadcast.
		long fileSize = conn.getContentLength();
		long hasReadedSize = 0;
		InputStream in = conn.getInputStream();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[64 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				hasReadedSize += len;
				// One broadcast per read, carrying the total and the bytes written so far; for a
				// 128 KB file whose two reads each fill the 64 KB buffer, hasReadedSize is 65536
				// and then 131072.
				Intent intent = new Intent(UpdaterActivity.UPDATER_SERVICE);
				intent.putExtra("fileSize", fileSize);
				intent.putExtra("hasReadedSize", hasReadedSize);
				sendBroadcast(intent);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
