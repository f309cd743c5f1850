/*
 * Stand-in for the Umeng self-update SDK (com.umeng.update), which no registry serves.
 * Only the members the launcher calls.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
	/** status: the button the user chose in the update dialog */
	void onClick(int status);
}
