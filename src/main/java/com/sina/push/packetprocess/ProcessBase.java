package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

/**
 * A dialog made from a push: its type (2: confirm and close buttons, otherwise one button),
 * title, message, button text and icon.
 */
public abstract class ProcessBase {

	private final Context appContext;

	protected PushDataPacket packet;

	protected int type;

	protected String title;

	protected String message;

	protected String buttonText = "确定";

	protected int icon;

	public ProcessBase(Context context, PushDataPacket packet) {
		this.appContext = context;
		this.packet = packet;
		MPS mps = packet.getMPS();
		this.type = mps.getType();
		// With no title parts the title is empty; only the first part is used.
		this.title = mps.getTitleArgs().isEmpty() ? "" : mps.getTitleArgs().get(0);
		this.message = mps.getDesc();
		// The icon defaults to the host app's own icon.
		this.icon = context.getApplicationInfo().icon;
	}

	public abstract AlertDialog createDialog();

	void launch(Intent intent) {
		// NEW_TASK lets the activity start from a context that is not an activity, such as a
		// receiver's.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
}
