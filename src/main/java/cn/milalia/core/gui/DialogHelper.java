/*
 * Puts text on a dialog: as the message of an AlertDialog, otherwise as its title.
 */
package cn.milalia.core.gui;

import android.app.AlertDialog;
import android.app.Dialog;

public class DialogHelper {

	public static void setMessage(Dialog dialog, String text) {
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(text);
		} else {
			dialog.setTitle(text);
		}
	}

}
