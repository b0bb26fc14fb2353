/*
 * Schedules delayed commands to the push service in answer to network, screen and foreground or
 * background changes, and switches the stats log on or off. Each trigger posts a
 * DelayedServiceStart on a shared static Handler after a random delay, and only when push service
 * is enabled in preferences. Going to background also sends command 624 at once on the stored
 * service action when the new service mode is on.
 */
package com.sina.push.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushGreySwitch;
import com.sina.push.utils.PushUtil;

public class ServiceStarter {

	/**
	 * Created when the class loads, so it binds to that thread's Looper; the no-argument Handler
	 * constructor throws on a thread without one.
	 */
	private static Handler handler = new Handler();

	public static void startServiceDelayed(Context context, int command,
			int whitch) {
		handler.postDelayed(new DelayedServiceStart(context, command),
				computeRandomDelay(whitch));
	}

	// Random delay between 1 and 3 seconds
	private static long computeRandomDelay(int which) {
		// Math.random() is in [0, 1), so the delay is in [1000, 3000) ms; 0.25 gives 0.25 × 2000 +
		// 1000 = 1500 ms.
		long delay = (long) (Math.random() * 2000.0 + 1000.0);
		// which only picks the log text: 0, 1, or any other value.
		if (which == 0) {
			LogUtil.info("Network changed, start service and ckeck socket after: "
					+ delay + "ms," + "current time"
					+ System.currentTimeMillis());
		} else if (which == 1) {
			LogUtil.info("Screen changed, start service and ckeck socket after: "
					+ delay + "ms," + "current time"
					+ System.currentTimeMillis());
		} else {
			LogUtil.info("boot complete, start service and ckeck socket after: "
					+ delay + "ms," + "current time"
					+ System.currentTimeMillis());
		}
		return delay;
	}

	public static void onNetworkChanged(Context context) {
		if (PreferenceUtil.getInstance(context).isPushServiceEnabled()) {
			startServiceDelayed(context, 605, 1);
		}
	}

	public static void onScreenChanged(Context context) {
		if (PreferenceUtil.getInstance(context).isPushServiceEnabled()) {
			startServiceDelayed(context, 618, 1);
		}
	}

	public static void setMpsLogEnabled(Context context, boolean enabled) {
		if (enabled) {
			PreferenceUtil.getInstance(context).getMPSLog().enable();
		} else {
			PreferenceUtil.getInstance(context).getMPSLog().disable();
		}
	}

	public static void onAppBackgroundChanged(Context context, boolean flag) {

		// true means the app moved to background.
		if (flag == true) {
			PreferenceUtil.getInstance(context).getMPSLog().markToBackground();
			PreferenceUtil.getInstance(context).setLastToBackTime(
					System.currentTimeMillis());
			if (PushGreySwitch.isNewServiceEnabled(context)) {

				String serviceName = PreferenceUtil.getInstance(context)
						.getServiceAction();
				LogUtil.debug("startServiceDelayed" + serviceName);
				if (serviceName != null && !serviceName.equals("")) {
					Intent intent = new Intent(serviceName);
					intent.putExtra("key.command", 624);
					PushUtil.startServiceSafely(context,
							PushUtil.getExplicitIntent(context, intent));
				}

			}
		} else {
			PreferenceUtil.getInstance(context).getMPSLog().markToForeground();
			PreferenceUtil.getInstance(context).setLastToForthTime(
					System.currentTimeMillis());
		}
		// The flag is stored before the delayed command is posted, so it is already saved when
		// that command runs.
		PreferenceUtil.getInstance(context).setBackground(flag);

		if (PreferenceUtil.getInstance(context).isPushServiceEnabled()) {
			startServiceDelayed(context, 620, 1);
		}
	}
}
