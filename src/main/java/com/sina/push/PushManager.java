package com.sina.push;

import android.content.Context;
import android.content.Intent;

import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushUtil;

/**
 * The SDK's entry for the host app: opens the push channel by starting the push service.
 */
public class PushManager {

	/**
	 * One PushManager per process. It is built from the first context passed in.
	 */
	private static PushManager instance;

	private final Context context;

	private PushManager(Context context) {
		// The application context is kept so the singleton does not pin an activity. The given
		// context is used only when there is none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Synchronized so two first calls cannot build two instances. Later calls ignore their
	 * context.
	 */
	public static synchronized PushManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushManager(context);
		}
		return instance;
	}

	/**
	 * Starts the push service with command 500 on channel 0. The appid must be a number. For the
	 * Weibo app (appid 1004) the parameters after it are wm, from and version; for other apps
	 * the second is not used and the third and fourth are wm and from.
	 */
	public void initPushChannel(String appid, String extra, String wm, String from) {
		// The log tag is set before the first log line below.
		LogUtil.initTag(appid);
		// The action carries the appid, so each host app addresses its own service.
		Intent intent = new Intent("sina.push.action.service." + appid);
		intent.putExtra(Command.KEY_COMMAND, 500);
		intent.putExtra(Command.KEY_CHANNEL, 0);
		// The order matters: appid first, then the three values as described above.
		intent.putExtra(Command.KEY_PARAMS, new String[] {appid, extra, wm, from});
		LogUtil.info("PushManager.initPushChannel appid=" + appid);
		PushUtil.startServiceSafely(context, PushUtil.getExplicitIntent(context, intent));
	}
}
