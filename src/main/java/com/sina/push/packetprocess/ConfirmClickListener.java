package com.sina.push.packetprocess;

import android.content.DialogInterface;

/**
 * The dialog's confirm button: carries out the push's action.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

	private final ImageDialogProcess process;

	ConfirmClickListener(ImageDialogProcess process) {
		this.process = process;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs the push's action through the process that built this dialog.
		process.launchAction();
	}
}
