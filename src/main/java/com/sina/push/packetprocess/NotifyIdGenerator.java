/*
 * Keeps a counter in the private preferences file sina_push_notify_id and hands out the next value
 * as a notification id. The single instance and synchronized methods keep two callers from getting
 * the same number.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives each notification its own id, counting on across restarts.
 */
public class NotifyIdGenerator {

	private static NotifyIdGenerator instance;

	private final SharedPreferences prefs;

	private NotifyIdGenerator(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("sina_push_notify_id", Context.MODE_PRIVATE);
	}

	public static synchronized NotifyIdGenerator getInstance(Context context) {
		if (instance == null) {
			instance = new NotifyIdGenerator(context);
		}
		return instance;
	}

	public synchronized int generateNotifyId() {
		// With no stored value the default is 1000, so the first id is 1001 and the next is 1002.
		// apply writes asynchronously, but the in-memory preference already holds the new value
		// for the next call.
		int id = prefs.getInt("id", 1000) + 1;
		prefs.edit().putInt("id", id).apply();
		return id;
	}
}
