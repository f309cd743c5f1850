/*
 * Pairs a version code with a package name; SystemHelper.getApkFilePath uses the package name to
 * find the installed APK. The empty constructor leaves the code at 0 and the name null.
 */
package com.velverel.initerzhan.bean;

public class VelverelGameversion {
	private int versionCode;
	private String packageName;

	public VelverelGameversion() {
	}

	public VelverelGameversion(int versionCode, String packageName) {
		this.versionCode = versionCode;
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
