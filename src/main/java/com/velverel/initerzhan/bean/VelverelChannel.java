/*
 * Plain data holder for one channel entry of a server: a package name and two URL strings, each
 * read and written through a getter and setter pair with no checks.
 */
package com.velverel.initerzhan.bean;

public class VelverelChannel {
	private String channlePackageName;
	private String activtiyURL;
	private String bbsURL;

	public String getChannlePackageName() {
		return channlePackageName;
	}

	public void setChannlePackageName(String channlePackageName) {
		this.channlePackageName = channlePackageName;
	}

	public String getActivtiyURL() {
		return activtiyURL;
	}

	public void setActivtiyURL(String activtiyURL) {
		this.activtiyURL = activtiyURL;
	}

	public String getBbsURL() {
		return bbsURL;
	}

	public void setBbsURL(String bbsURL) {
		this.bbsURL = bbsURL;
	}
}
