/*
 * Dismisses the dialog it is attached to on click and does nothing more.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

/**
 * The dialog's close button.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener(ImageDialogProcess process) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
