/*
 * Arms and cancels the service's repeating elapsed-realtime wake-up alarms, keeping an in-memory
 * set of armed types so hasAlarm need not ask the system. Each type gets its own PendingIntent,
 * with the type as request code. The intent is a broadcast for SinaPushNewService and goes
 * straight to the service class otherwise. Every public method is synchronized on this manager.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Repeating wake-up alarms of the push service, one per type (2 heartbeat, 3 smart heartbeat,
 * 5 connection check). An alarm sends the service command {@link #CMD_ALARM} with its type as the
 * parameter.
 */
public class PushAlarmManager {

	public static final int CMD_ALARM = 602;

	private static final int[] TYPES = {2, 3, 5};

	private final Service service;

	private final AlarmManager alarmManager;

	private final Set<Integer> armed = new HashSet<Integer>();

	public PushAlarmManager(Service service) {
		this.service = service;
		this.alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	}

	public synchronized void setAlarm(int type, long interval, long triggerAtElapsed) {
		LogUtil.info("PushAlarmManager.setAlarm type=" + type + ", interval=" + interval);
		// Because the type is the request code, setting an alarm again for a type replaces the
		// earlier one instead of adding a second.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, interval,
				createIntent(type));
		armed.add(type);
	}

	public synchronized void cancelAlarm(int type) {
		alarmManager.cancel(createIntent(type));
		// Cancelling needs a matching PendingIntent, which createIntent rebuilds from the same
		// request code and intent.
		armed.remove(type);
	}

	public synchronized boolean hasAlarm(int type) {
		return armed.contains(type);
	}

	/**
	 * Cancels every alarm type.
	 */
	public synchronized void cancel() {
		for (int type : TYPES) {
			cancelAlarm(type);
		}
	}

	/**
	 * Forgets the armed alarms; the service is going away.
	 */
	public synchronized void release() {
		// Only the bookkeeping is cleared; alarms still registered with the system keep firing
		// until cancel or cancelAlarm runs.
		armed.clear();
	}

	private PendingIntent createIntent(int type) {
		Intent intent;
		if (service instanceof SinaPushNewService) {
			intent = new Intent("com.sina.new.pushservice.adapter.action."
					+ PreferenceUtil.getInstance(service).getAppid());
			intent.setPackage(service.getPackageName());
		} else {
			intent = new Intent(service, service.getClass());
		}
		intent.putExtra(Command.KEY_COMMAND, CMD_ALARM);
		intent.putExtra(Command.KEY_CHANNEL, PreferenceUtil.getInstance(service).getPushChannelType());
		intent.putExtra(Command.KEY_PARAMS, new String[] {String.valueOf(type)});
		if (service instanceof SinaPushNewService) {
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for this type,
			// so a changed channel type reaches the next alarm.
			return PendingIntent.getBroadcast(service, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return PendingIntent.getService(service, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
