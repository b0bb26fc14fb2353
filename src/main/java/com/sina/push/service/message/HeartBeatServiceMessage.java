/*
 * Carries a HeartBeatMessage to be sent; getMessage is null until setMessage runs, and getType
 * identifies the wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.HeartBeatMessage;

/**
 * A heartbeat to send. Type 1007.
 */
public class HeartBeatServiceMessage extends ServiceMessage {

	private HeartBeatMessage message;

	public HeartBeatMessage getMessage() {
		return message;
	}

	public void setMessage(HeartBeatMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1007;
	}
}
