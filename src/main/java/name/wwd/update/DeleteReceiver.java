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
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED ))
		{
		} 
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
		{
			String packageName=intent.getDataString().substring(8);	
			// 只处理erzhan.txt或erzhanold.txt记下的游戏包
			String redpaString=LhzUtil.readTxt();
			String redpaStringold=LhzUtil.readOldTxt();
			if(!(redpaString!=null && packageName.equals(redpaString.split(":")[1]))
					&& !(redpaStringold!=null && packageName.equals(redpaStringold.split(":")[1])))
				return;
			
			VelverelGameversion mVelverelGameversion = new VelverelGameversion(0, "");
			CommonUtil.setVelverelGameversion(context, mVelverelGameversion);
			CommonUtil.gameversion = null;
			Log.e("errrrrrrrr", "安装成功了。。。。。。。"+packageName);
			 if(UpdaterContext.isExternalStorageAvailable()){
				ExternalStorageDir = Environment.getExternalStorageDirectory();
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
				Intent myintnt=new Intent();
				myintnt.setClassName(packageName,"name.wwd.update.Prologue");
				myintnt.setAction("android.intent.action.MAIN");
				myintnt.addCategory(Intent.CATEGORY_LAUNCHER);
				myintnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myintnt);
				((Activity)context).overridePendingTransition(R.anim.enteralpha,
						R.anim.exitalpha);
				MyApplication.getInstance().finishAllActivity();
			} catch (Exception e) {
				Log.e("error","error:"+packageName+"name.wwd.update.Prologue");			}
		} 
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
		{
			String eStringPag=intent.getDataString();

			String redpaString=LhzUtil.readTxt();
			String redpaStringold=LhzUtil.readOldTxt();
			String pg0 = null;
			String pg1= null;
			String pg2 = null;
			if(eStringPag!=null)
				pg0 = eStringPag.split(":")[1];
			if(redpaString!=null)
				pg1 = redpaString.split(":")[1];
			if(redpaStringold!=null)
				pg2 = redpaStringold.split(":")[1];
			Log.e("PACKAGE_REMOVED", "PACKAGE_REMOVED:"+CommonUtil.gameversion);
			Log.e("PACKAGE_REMOVED", "----eStringPag:"+eStringPag);
			if(pg0.equals(pg1) || pg0.equals(pg2)) {
				if(CommonUtil.gameversion != null && !"".equals(CommonUtil.gameversion.getPackageName())) {
					Intent intent1 = new Intent(context, UpdaterActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent1);
				}
			}
		} 
	}
	boolean  getakpInfo(Context mcontext,String pagName) {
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
