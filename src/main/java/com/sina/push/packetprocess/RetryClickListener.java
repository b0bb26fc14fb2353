package com.sina.push.packetprocess;

import android.content.DialogInterface;

/**
 * The dialog's retry button: carries out the push's action.
 */
class RetryClickListener implements DialogInterface.OnClickListener {

	private final ImageDialogProcess process;

	RetryClickListener(ImageDialogProcess process) {
		this.process = process;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs the push's action, just as the confirm button does.
		process.launchAction();
	}
}
