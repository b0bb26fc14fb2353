/*
 * Dialog click listener that launches the intent built from the packet of the ProcessBase it was
 * given.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
	final ProcessBase dialog;

	DialogClickListener(ProcessBase dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so every button launches the same intent.
		this.dialog.launch(PacketProcess.createIntent(this.dialog.packet));
	}
}
