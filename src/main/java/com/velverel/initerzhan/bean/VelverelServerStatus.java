/*
 * Wraps a single integer status id, which is 0 until set.
 */
package com.velverel.initerzhan.bean;

public class VelverelServerStatus {
	private int id;// 3: 维护中

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
