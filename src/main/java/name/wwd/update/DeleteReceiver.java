/*
 * Handles install and removal broadcasts for the game package recorded through LhzUtil as
 * "versionCode:packageName". When that package is installed, it resets the saved selection,
 * deletes the downloaded APK, launches the package's Prologue activity and closes the launcher's
 * activities. When the package is removed, it reopens UpdaterActivity if a selection is still held
 * in memory.
 */
package name.wwd.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.velverel.initerzhan.R;
import com.velverel.initerzhan.UpdaterActivity;
import com.velverel.initerzhan.bean.VelverelGameversion;

import java.io.File;
import java.util.List;

import name.wwd.util.LhzUtil;

public class DeleteReceiver extends BroadcastReceiver {
	File ExternalStorageDir;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Boot completion reaches this branch but does nothing.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED ))
		{
		} 
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
		{
			// The data string is "package:" followed by the name, so skipping those 8 characters
			// leaves the bare package name.
			String packageName=intent.getDataString().substring(8);	
			// 只处理erzhan.txt或erzhanold.txt记下的游戏包
			String erzhanTxt=LhzUtil.readTxt();
			String erzhanOldTxt=LhzUtil.readOldTxt();
			// The package name is the part after the colon of each record, and an install of any
			// other package returns here.
			if(!(erzhanTxt!=null && packageName.equals(erzhanTxt.split(":")[1]))
					&& !(erzhanOldTxt!=null && packageName.equals(erzhanOldTxt.split(":")[1])))
				return;
			
			// Clears both the persisted and the in-memory selection now that the recorded package
			// is installed.
			VelverelGameversion mVelverelGameversion = new VelverelGameversion(0, "");
			CommonUtil.setVelverelGameversion(context, mVelverelGameversion);
			CommonUtil.gameversion = null;
			Log.e("errrrrrrrr", "安装成功了。。。。。。。"+packageName);
			 if(UpdaterContext.isExternalStorageAvailable()){
				ExternalStorageDir = Environment.getExternalStorageDirectory();
				// This is the same file name MyPagerAdapter defines for the downloaded APK, at the
				// root of external storage.
				String archiveFilePath = ExternalStorageDir + File.separator
						+ MyPagerAdapter.apkFileName;
				Log.e("errrrrrrrr", "文件路径。。。。。。。"+archiveFilePath);
				File archiveFile = new File(archiveFilePath);
				if (archiveFile.exists()) {
					archiveFile.delete();
					Log.e("errrrrrrrr", "删除了成功了。。。。。。。"+packageName);
				}
			}  

			try {
				Intent myIntent=new Intent();
				// Targets a fixed activity class inside the new package. If starting it or the
				// Activity cast throws, the error is only logged and the launcher's activities
				// stay open.
				myIntent.setClassName(packageName,"name.wwd.update.Prologue");
				myIntent.setAction("android.intent.action.MAIN");
				myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
				((Activity)context).overridePendingTransition(R.anim.enteralpha,
						R.anim.exitalpha);
				// Reached only after a successful launch; closes every activity MyApplication
				// tracks.
				MyApplication.getInstance().finishAllActivity();
			} catch (Exception e) {
				Log.e("error","error:"+packageName+"name.wwd.update.Prologue");			}
		} 
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
		{
			String dataString=intent.getDataString();

			String erzhanTxt=LhzUtil.readTxt();
			String erzhanOldTxt=LhzUtil.readOldTxt();
			String removedPackage = null;
			String erzhanPackage= null;
			String erzhanOldPackage = null;
			if(dataString!=null)
				removedPackage = dataString.split(":")[1];
			if(erzhanTxt!=null)
				erzhanPackage = erzhanTxt.split(":")[1];
			if(erzhanOldTxt!=null)
				erzhanOldPackage = erzhanOldTxt.split(":")[1];
			Log.e("PACKAGE_REMOVED", "PACKAGE_REMOVED:"+CommonUtil.gameversion);
			Log.e("PACKAGE_REMOVED", "----dataString:"+dataString);
			// Reopens the updater only if the removed package is a recorded one and a click has
			// left a non-empty package in CommonUtil.gameversion.
			if(removedPackage.equals(erzhanPackage) || removedPackage.equals(erzhanOldPackage)) {
				if(CommonUtil.gameversion != null && !"".equals(CommonUtil.gameversion.getPackageName())) {
					Intent intent1 = new Intent(context, UpdaterActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent1);
				}
			}
		} 
	}
	/**
	 * Checks for an exact package-name match, fetching activity info for each installed package.
	 */
	boolean  hasApk(Context mcontext,String pagName) {
		 boolean has = false;
		 List<PackageInfo> pkgInfos = mcontext.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
			for (PackageInfo packageInfo : pkgInfos) {
				if(packageInfo.packageName.equals(pagName)) {
					has = true;
					break;
				}
			}
        return has;
	}
}
