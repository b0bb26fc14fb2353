/*
 * Starts a background registration for a device identifier and handles its result. The constructor
 * captures the context, preferences and request values that RegisterTask reads from its owner.
 * register() hands this object to that task on a new thread, and the task calls onGdidReceived
 * when the server returns an identifier.
 */
package com.sina.push.gdid;

import android.content.Context;
import android.content.Intent;

import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtil;

public class GdidRegister {

	PreferenceUtil preferences;
	Context context;
	String appId;
	String deviceKey;
	String oaid;
	String gdid;

	public GdidRegister(Context context, String deviceKey,String appId,String oaid,String gdid) {
		this.context = context;
		this.preferences = PreferenceUtil.getInstance(context);
		this.deviceKey = deviceKey;
		this.appId = appId;
		this.oaid=oaid;
		this.gdid=gdid;
	}

	public void register() {
		// Registration starts only when PushUtil.isAppIdInRange reports false; otherwise the call
		// does nothing.
		if (!PushUtil.isAppIdInRange(context)) {
			Thread thread = new Thread(new RegisterTask(this));
			thread.setName("RegisterGdid thread");
			thread.start();
		}
	}

	/**
	 * Null or empty values are ignored. Otherwise the success flag, time and identifier are stored
	 * in preferences before the broadcast to this package is sent.
	 */
	final void onGdidReceived(String gdid, Context context) {
		if (gdid != null && gdid.length() > 0) {
			LogUtil.verbose("mpsChannel.operate:params=" + gdid);
			LogUtil.info("onCatchGdid gdid:" + gdid);
				if (gdid != null && gdid.length() > 0) {
					preferences.setGdidRegisterSuccess(true);
					preferences.setLastGdidSuccessTime(System.currentTimeMillis());
					preferences.setGdid(gdid);
					LogUtil.debug("onCatchGdid gdid config success");
					GdidServiceMsg msg = new GdidServiceMsg();
					msg.setAppId(preferences.getAppid());
					msg.setGdid(gdid);
					LogUtil.debug("onCatchGdid gdid config a service message");

					Intent intent = new Intent();
					intent.setPackage(context.getPackageName());
					intent.putExtra("action", 10003);
					intent.putExtra("KEY_MSG_GDID", msg.getParams());
					intent.setAction("com.sina.push.msg.broadcast."+  preferences.getAppid());
					context.sendBroadcast(intent);
					LogUtil.debug("send gdid msg broadcast!");
				}
		}
	}
}
