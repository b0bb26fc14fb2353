/*
 * Builds and shows a dialog for a push carried in a broadcast. The packet is read back from the
 * intent extra, and ImageDialogProcess builds the AlertDialog. The window type is then raised so
 * the dialog can appear even though a receiver has no activity of its own.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

/**
 * Shows the image dialog of a push (extra key.packet) when its notification is clicked.
 */
public class ShowDialogBroadcastReceiver extends BroadcastReceiver {

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		PushDataPacket packet = intent.getParcelableExtra("key.packet");
		if (packet == null) {
			return;
		}
		AlertDialog dialog = new ImageDialogProcess(context, packet).createDialog();
		if (dialog == null) {
			LogUtil.warning("ShowDialogBroadcastReceiver: no dialog for " + packet.getMsgID());
			return;
		}
		// From API 26, apps must use TYPE_APPLICATION_OVERLAY for overlay windows, while older
		// systems take TYPE_SYSTEM_ALERT.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
}
