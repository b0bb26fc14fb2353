/*
 * Base for packet handlers with a prepare, execute, finish sequence, plus static helpers that turn
 * a packet's first action into an Intent. buildIntent dispatches on the action code, and
 * createIntent tags the result with the app id and message id. createDeleteIntent builds the
 * broadcast fired when a notification is dismissed. The helpers read the static context, so some
 * handler must be constructed first.
 */
package com.sina.push.packetprocess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtil;

import java.util.Random;

abstract public class PacketProcess {

	protected static Context context;

	protected PushDataPacket packet;

	public PacketProcess(Context context, PushDataPacket packet) {
		this.context = context;
		this.packet = packet;
	}

	public static Intent createIntent(PushDataPacket packet) {
		Intent intent = buildIntent(packet);
		if (null != packet) {
			// Both keys embed the app id from preferences; the data key carries the message id.
			intent.putExtra("key.notification.from.sina.mps." + PreferenceUtil.getInstance(context).getAppid(), true);
			intent.putExtra("key.notification.data.from.sina.mps." + PreferenceUtil.getInstance(context).getAppid(), packet.getMsgID());
		}
		return intent;
	}

	public static PendingIntent createDeleteIntent(String msgId) {
		Intent deleteIntent = new Intent();
		// The action and key use the appid from manifest meta-data, not from preferences.
		deleteIntent.setAction("com.sina.notification.delete.action."
				+ PushUtil.MetaDataReader.getMetaInt(context, "sinapush_appid"));
		deleteIntent.putExtra("key.notification.data.from.sina.mps."
				+ PushUtil.MetaDataReader.getMetaInt(context, "sinapush_appid"), msgId);
		Random random = new Random();
		// A random request code below 10,000,000 makes each delete PendingIntent distinct, and
		// FLAG_CANCEL_CURRENT replaces any that happens to share the code.
		int someRandomNumber = random.nextInt(10000000);
		return PendingIntent.getBroadcast(context, someRandomNumber, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static Intent buildIntent(PushDataPacket packet) {
		Intent intent = null;

		try {
			ACTS acts = null;
			// Only the first action counts; a null packet or action list throws and falls through
			// to the launch intent below.
			if (packet.getACTS().size() > 0)
				acts = packet.getACTS().get(0);
			if (acts != null) {
				final String funName = acts.getFunName();

				if ("2".equals(funName)) { //打开
					// Action "2" names an explicit component: args[0] is the package and args[1]
					// the activity class.
					String packageName = acts.getArgs().get(0);
					String activityName = acts.getArgs().get(1);
					intent = new Intent();
					intent.setClassName(packageName, activityName);
					intent.putExtras(packet.getExtra());

				} else if ("3".equals(funName)) {
					String appId = acts.getArgs().get(0);
					// An empty argument falls back to the packet's own app id for the market link.
					if (appId == null || appId.length() == 0) {
						appId  = String.valueOf(packet.getAppID());
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appId));
				} else if ("4".equals(funName)) {
					String uri = acts.getArgs().get(0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

				} else if ("6".equals(funName)) { //download
					// Action "6" needs a blank intent; NotificationProcess gives it its broadcast
					// action.
					intent = new Intent();

				} else if ("5".equals(funName)) {
					intent = new Intent(Intent.ACTION_VIEW);
					String url = acts.getArgs().get(0);
					LogUtil.warning("url===" + url);
					intent.setData(Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				if (intent != null)
					return intent;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		// When no action matched or building failed, the app's launch intent is used; if that
		// lookup also fails, the result is null.
		if (intent == null) {
			try {
				intent = context.getPackageManager().getLaunchIntentForPackage(
						PreferenceUtil.getInstance(context).getPackageName());
			} catch (Exception e) {
			}
		}

		return intent;
	}

	abstract public void prepare();

	abstract public void execute();

	abstract public void finish();
}
