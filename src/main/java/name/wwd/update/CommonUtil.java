/*
 * Holds the launcher's shared static state and helpers. This includes the server list that
 * JsontrUtil builds and MyPagerAdapter reads by cell position, and the chosen game package, kept
 * both in memory (gameversion) and in the "initerzhan" preferences. It also covers per-server
 * last-login times, installed-package checks and an uninstall prompt. Fields are plain statics
 * with no locking, so serverList must be filled before the pager reads it.
 */
package name.wwd.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.velverel.initerzhan.bean.VelverelGameversion;
import com.velverel.initerzhan.bean.VelverelServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonUtil {
	public static final String CLIENT_INDEX = "http://203.0.113.10:81/Master/client/index";
	public static final String serUrl = "http://203.0.113.10:81/Master/client/serversMappingChannel";
	/**
	 * Holds servers in display order. JsontrUtil.jsontobean clears and refills it, and the grid
	 * cell at page p, slot s reads element p*4+s.
	 */
	public static ArrayList<VelverelServer> serverList = new ArrayList<VelverelServer>();
	public static String[] serviceNames = null;
	public static String[] serviceHuodongs = null;
	public static String[] serviceluntan = null;
	public static ArrayList<ImageInfo> data = null;
	public static boolean noDiffPatch = false;
	/**
	 * While true, MyPagerAdapter refuses server clicks with a toast.
	 */
	public static boolean isDowning = false;
	
	public static String luntanUrl = "http://forum.example";
	/**
	 * Set when a server cell is clicked. DeleteReceiver clears it after install and checks it on
	 * removal to decide whether to reopen UpdaterActivity.
	 */
	public static VelverelGameversion gameversion = null;
	public static VelverelServer velverelServer = null;
	/**
	 * Reads back the pair that setVelverelGameversion stores, or version 0 and an empty package
	 * name when nothing was saved.
	 */
	public static VelverelGameversion getVelverelGameversion(Context mcontext) {
		VelverelGameversion mVelverelGameversion = new VelverelGameversion();
		SharedPreferences sp = mcontext.getSharedPreferences("initerzhan", Context.MODE_PRIVATE);
		mVelverelGameversion.setVersionCode(sp.getInt("versionCode", 0));
		mVelverelGameversion.setPackageName(sp.getString("packageName", ""));
		return mVelverelGameversion;
	}
	public static void setVelverelGameversion(Context mcontext,VelverelGameversion mVelverelGameversion) {
		SharedPreferences sp = mcontext.getSharedPreferences("initerzhan", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("versionCode", mVelverelGameversion.getVersionCode());
		edit.putString("packageName", mVelverelGameversion.getPackageName());
		edit.commit();
	}
	
	/**
	 * Stores the current time in a preferences file named after the given string, one file per
	 * server name as JsontrUtil passes it.
	 */
	public static void setLastgame(Context mcontext,String pagename) {
		SharedPreferences sp = mcontext.getSharedPreferences(pagename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("pagename", pagename);
		edit.putLong("time", System.currentTimeMillis());
		edit.commit();
	}
	
	/**
	 * Returns 0 for a name never stamped, which JsontrUtil treats as not recently logged in.
	 */
	public static long getLastgame(Context mcontext,String pagename) {
		SharedPreferences sp = mcontext.getSharedPreferences(pagename, Context.MODE_PRIVATE);
		return sp.getLong("time",0);
	}
	
	/**
	 * Scans a fresh list of installed packages for an exact name match, stopping at the first hit.
	 */
	public static boolean hasInitApk(Context mcontext,VelverelGameversion mVelverelGameversion) {
		boolean hasInitApk = false;
		List<PackageInfo> pkgInfos = mcontext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : pkgInfos) {
			if(info.packageName.equals(mVelverelGameversion.getPackageName())) {
				hasInitApk = true;
				break;
			}
		}
		return hasInitApk;
	}
	
	/**
	 * Collects installed packages that match any channel package in JsontrUtil.dataserverList.
	 * Each is keyed and valued by its name, so repeats collapse; the map is empty until jsontobean
	 * has filled that list.
	 */
	public static HashMap<String, String> hasInitApkHashMap(Context mcontext) {
		HashMap<String, String> numb = new HashMap<>();
		List<PackageInfo> pkgInfos = mcontext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : pkgInfos) {
			for (int i = 0; i < JsontrUtil.dataserverList.size(); i++) {
				for (int j = 0; j < JsontrUtil.dataserverList.get(i).getChannellist().size(); j++) {
					if(info.packageName.equals(JsontrUtil.dataserverList.get(i).getChannellist().get(j).getChannlePackageName())) {
						numb.put(info.packageName, info.packageName);
					}
				}
			}
			
		}
		return numb;
	}
	
	/**
	 * Opens the system uninstall prompt and returns at once. FLAG_ACTIVITY_NEW_TASK lets a context
	 * that is not an Activity start it.
	 */
	public static void deleteApk(Context context,VelverelGameversion mVelverelGameversion) {
		Uri packageURI = Uri.parse("package:"+mVelverelGameversion.getPackageName());     
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		context.startActivity(uninstallIntent);
	}
	
	public static void deleteApk(Context context,String PackageName) {
		Uri packageURI = Uri.parse("package:"+PackageName);     
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		context.startActivity(uninstallIntent);
	}
}
