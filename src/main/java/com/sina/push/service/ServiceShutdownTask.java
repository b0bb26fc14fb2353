/*
 * Stops the SinaPushService, then cancels and releases its alarm manager if one is set; an
 * exception from that cleanup is logged and not rethrown.
 */
package com.sina.push.service;

import com.sina.push.utils.LogUtil;

class ServiceShutdownTask implements Runnable {

	final SinaPushService service;

	ServiceShutdownTask(SinaPushService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.stopSelf();
		try {
			if (service.alarmManager != null) {
				service.alarmManager.cancel();
				service.alarmManager.release();
			}
		} catch (Exception e) {
			LogUtil.error("SinaPushService PushAlarmManager error", e);
			e.printStackTrace();
		}
	}
}
