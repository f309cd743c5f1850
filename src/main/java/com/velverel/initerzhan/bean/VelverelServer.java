/*
 * Data holder for one server entry: a name, a filter flag, a status object, a channel list and the
 * zuijindenglu string. Setters store the references as given, so getChannellist returns the same
 * list object a caller passed in.
 */
package com.velverel.initerzhan.bean;

import java.util.ArrayList;

public class VelverelServer {
	private String serverName;
	private boolean filter;
	/**
	 * Stays null until setServerStatus is called, so callers must check it before reading its id.
	 */
	private VelverelServerStatus serverStatus;
	private ArrayList<VelverelChannel> channellist;
	private String zuijindenglu;// 最近登录标记

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public VelverelServerStatus getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(VelverelServerStatus serverStatus) {
		this.serverStatus = serverStatus;
	}

	public ArrayList<VelverelChannel> getChannellist() {
		return channellist;
	}

	public void setChannellist(ArrayList<VelverelChannel> channellist) {
		this.channellist = channellist;
	}

	public String getZuijindenglu() {
		return zuijindenglu;
	}

	public void setZuijindenglu(String zuijindenglu) {
		this.zuijindenglu = zuijindenglu;
	}
}
