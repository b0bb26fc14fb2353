package com.sina.push.packetprocess;

import android.content.Context;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

/**
 * Shows a push the SDK handles itself: a packet whose extra carries "data" is a lock-screen
 * scheme, any other becomes a notification.
 */
public class PacketProcessor {

	private final Context context;

	public PacketProcessor(Context context) {
		this.context = context;
	}

	public void process(PushDataPacket packet) {
		PacketProcess process;
		// A null extra counts as a plain notification.
		if (packet.getExtra() != null && packet.getExtra().containsKey("data")) {
			process = new LockSchemeProcess(context, packet);
		} else {
			process = new NotificationProcess(context, packet);
		}
		// The three steps run in this order. A failure in any step is logged, not thrown, and the
		// later steps are skipped.
		try {
			process.prepare();
			process.execute();
			process.finish();
		} catch (Exception e) {
			LogUtil.error("PacketProcessor: cannot show " + packet.getMsgID(), e);
		}
	}
}
