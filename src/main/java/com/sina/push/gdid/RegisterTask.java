/*
 * Registers the device with the server on a background thread and passes the returned identifier
 * back to its GdidRegister owner. It builds one request bundle from the owner's fields and
 * preferences, then posts it up to ten times with growing sleeps between attempts. When the tenth
 * failure is rethrown, or any other exception escapes, it marks registration as failed and asks
 * the push service to restart with command 603, by broadcast or by starting a service depending on
 * PushGreySwitch.
 */
package com.sina.push.gdid;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.parser.ResponseParser;
import com.sina.push.response.PushResponse;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushGreySwitch;
import com.sina.push.utils.PushUtil;
import com.sina.push.utils.ServerConfig;

import java.io.IOException;
import java.util.UUID;

class RegisterTask implements Runnable {
	final GdidRegister owner;
    /**
     * Counts failed attempts; getRetryDelay also reads it, so each failure lengthens the next
     * wait.
     */
    int retryCount;
	RegisterTask(GdidRegister owner) {
		this.owner = owner;
		retryCount = 0;
	}

	@Override
	public void run()  {
	    try {
	        LogUtil.debug("RegisterGdid Start");
	        // The bundle, including the random txt value, is built once and reused unchanged on
	        // every retry.
	        Bundle bundle = new Bundle();
            bundle.putString("app_id", owner.appId);
            bundle.putString("device_serial", owner.preferences.getDeviceSerial());
            bundle.putString("device_id", PreferenceUtil.getDeviceIdFormWeibo(owner.context));
            bundle.putString("mac", owner.preferences.getDevice_Mac());
            bundle.putString("txt", UUID.randomUUID().toString());
            bundle.putString("device_key", owner.deviceKey);
            bundle.putString("can_push", String.valueOf(owner.preferences.getCanPushFlag()));
            bundle.putString("lang", owner.preferences.getLang());
            bundle.putString("ua", owner.preferences.getClient_ua());
            bundle.putString("oaid", owner.oaid);
            bundle.putString("gdid", owner.gdid);
            bundle.putString("wm", owner.preferences.getWM());
            bundle.putString("from", owner.preferences.getFrom());
            bundle.putString("install_id", owner.preferences.getInstallId());

                // Up to ten attempts are made. The tenth failure rethrows into the outer catch,
                // which starts the restart path.
                while (retryCount<10) {
                LogUtil.debug("RegisterGdid mRetryTimes :" + retryCount);
                try {
                    String param = HttpRequester.post(ServerConfig.registerUrl, bundle, owner.context);
                    ResponseParser.checkApiError(param);
                    PushResponse response = ResponseParser.parseGdidResponse(param);
                    LogUtil.debug("RegisterGdid result: " + response.toString());
                    if (response != null) {

                        String newGdid = response.getGdid();
                        if (!owner.preferences.getGdid().equals(newGdid)){
                            LogUtil.warning("gdid changed!");
                        }else {
                            LogUtil.warning("gdid not changed!");
                        }
                        // On success, onGdidReceived stores and broadcasts the new identifier, and
                        // the task ends without further retries.
                        owner.onGdidReceived(newGdid, owner.context);
                        return;
                    }

                } catch (IOException e)  {
                    // IO, parse and API errors all count against the same limit of ten.
                    retryCount++;
                    if (retryCount<10){
                        LogUtil.error("get gdid err",e);
                    }else {
                        throw e;
                    }

                } catch (PushParseException e) {
                    retryCount++;
                    if (retryCount<10){
                        LogUtil.error("get gdid err",e);
                    }else {
                        throw e;
                    }
                } catch (PushApiException e) {
                    retryCount++;
                    if (retryCount<10){
                        LogUtil.error("get gdid err",e);
                    }else {
                        throw e;
                    }
                }


                // Also runs after a failure, when retryCount is already at least 1, so the first
                // such wait is 20 s. An interrupt here leaves through the outer catch.
                Thread.sleep(getRetryDelay());
            }
        } catch (Exception e)
	    {
            e.printStackTrace();
            LogUtil.warning("Gdid Register failed! ReStart Push!");
            // The success flag is cleared before the restart command is sent.
            owner.preferences.setGdidRegisterSuccess(false);
            // Picks the delivery route for command 603: a broadcast with an app-specific action,
            // or a start of the explicit service resolved from the stored action.
            if (PushGreySwitch.isNewServiceEnabled(owner.context)) {
                Intent intent = new Intent("com.sina.new.pushservice.adapter.action." + owner.preferences.getAppid());
                intent.putExtra("key.command.channel", owner.preferences.getPushChannelType());
                intent.putExtra("key.command", 603);
                owner.context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(owner.preferences.getServiceAction());
                intent.putExtra("key.command.channel", owner.preferences.getPushChannelType());
                intent.putExtra("key.command", 603);
                PushUtil.startServiceSafely(owner.context, PushUtil.getExplicitIntent(owner.context, intent));
            }
        }}

    // Exponential backoff starting at 10 s, capped at 10 minutes
    private long getRetryDelay() {
        // Example: retryCount 3 gives 10000 * 8 = 80000 ms. From retryCount 6 on, 640000 or more
        // is cut to 600000.
        long delay = (long)(10000 * Math.pow(2, retryCount));
        if(delay > 600000) {
            delay = 600000;
        }

        return delay;
    }
}
