/*
 * Stand-in for the Umeng self-update SDK (com.umeng.update), which no registry serves.
 * A plain stand-in for Umeng's online update service: it keeps the WiFi-only flag and the
 * dialog listener, and never finds a launcher update, so the listener is never called.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/**
	 * Stored only; Umeng's agent skips checks off WiFi.
	 */
	private static boolean updateOnlyWifi = true;
	private static UmengDialogButtonListener dialogListener = null;

	/** Asks Umeng for a newer launcher: the stand-in finds none. */
	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}
}
