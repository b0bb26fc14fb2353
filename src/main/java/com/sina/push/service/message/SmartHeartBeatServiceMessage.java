/*
 * Carries a SmartHeartBeatMessage to be sent; getMessage stays null until setMessage is called,
 * and getType identifies this wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.SmartHeartBeatMessage;

/**
 * A smart heartbeat to send. Type 1011.
 */
public class SmartHeartBeatServiceMessage extends ServiceMessage {

	private SmartHeartBeatMessage message;

	public SmartHeartBeatMessage getMessage() {
		return message;
	}

	public void setMessage(SmartHeartBeatMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1011;
	}
}
