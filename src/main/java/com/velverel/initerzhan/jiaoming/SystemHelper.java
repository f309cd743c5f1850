/*
 * Looks up an installed package by the package name held in a VelverelGameversion and returns its
 * APK path from ApplicationInfo.sourceDir, or null when that package is not installed.
 */
package com.velverel.initerzhan.jiaoming;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velverel.initerzhan.bean.VelverelGameversion;

public class SystemHelper {

	/** 已安装游戏的APK路径，未安装时为null */
	public static String getApkFilePath(Context context, VelverelGameversion gameversion) {
		try {
			return context.getPackageManager().getApplicationInfo(gameversion.getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
