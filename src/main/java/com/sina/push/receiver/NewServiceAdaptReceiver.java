package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.service.SinaPushNewService;

/**
 * Hands commands sent by broadcast to the running new push service.
 */
public class NewServiceAdaptReceiver extends BroadcastReceiver {

	private final SinaPushNewService service;

	/**
	 * Holds the service it was created for; commands reach only that instance.
	 */
	public NewServiceAdaptReceiver(SinaPushNewService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The whole intent is passed on, and the service reads the command from it.
		service.doChannelOperation(intent);
	}
}
