/*
 * Both overloads wrap the given service in a new MPSChannel, log it and return it, so the result
 * is never null.
 */
package com.sina.push.channel;

import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

public class ChannelFactory {
	public static Channel createChannel(SinaPushService service, int type) {
		Channel channel = null;

		channel = new MPSChannel(service);

		LogUtil.info("Channel create:" + channel);
		return channel;
	}

	public static Channel createChannel(SinaPushNewService service, int type) {
		Channel channel = null;

		channel = new MPSChannel(service);

		LogUtil.info("Channel create:" + channel);
		return channel;
	}
}
