/*
 * Runnable that is posted with a delay and delivers a command to the push service in one of two
 * ways, chosen by the grey switch. The new service gets a broadcast on an action built from the
 * app id; the old one gets an explicit service start on the stored action. A null or empty action
 * sends nothing, and any exception is printed and dropped so it never leaves run.
 */
package com.sina.push.scheduler;

import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushGreySwitch;
import com.sina.push.utils.PushUtil;

final class DelayedServiceStart implements Runnable {
	final Context context;
	final int command;

	DelayedServiceStart(Context context, int command) {
		this.context = context;
		this.command = command;
	}

	@Override
	public void run() {
		try {
			boolean isNewService = PushGreySwitch.isNewServiceEnabled(context);

			String serviceName = null;
			if (isNewService) {
				serviceName = "com.sina.new.pushservice.adapter.action."
						+ PreferenceUtil.getInstance(context).getAppid();
			} else {
				serviceName = PreferenceUtil.getInstance(context)
						.getServiceAction();
			}
			LogUtil.debug("startServiceDelayed" + serviceName);
			if (serviceName != null && !serviceName.equals("")) {
				Intent intent = new Intent(serviceName);
				intent.putExtra("key.command", command);
				if (isNewService) {
					context.sendBroadcast(intent);
				} else {
					PushUtil.startServiceSafely(context, PushUtil
							.getExplicitIntent(context, intent));
				}

				LogUtil.info("ServiceUtil启动service");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
