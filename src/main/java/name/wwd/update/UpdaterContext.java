/*
 * Static helpers for the updater: network and Wi-Fi checks through ConnectivityManager, a check
 * that external storage is mounted, and launching the system installer on the downloaded APK.
 */
package name.wwd.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.velverel.initerzhan.UpdaterActivity;

import java.io.File;

public class UpdaterContext {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWIFIAvailable(Context context) {
		// The && short-circuit means getType is reached only when an active, connected network
		// exists.
		return isNetworkAvailable(context)
				&& getActiveNetworkInfo(context).getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 打开安装界面安装下载好的游戏 */
	public static void openAPKFileIntent(Context context) {
		// The file name comes from UpdaterActivity.apkFileName and must match where the download
		// was saved in the external storage root.
		File apkFile = new File(Environment.getExternalStorageDirectory(), UpdaterActivity.apkFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets a Context that is not an activity, such as the application, start the
		// installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
