/*
 * Carries a ReverseHeartBeatMessage to be sent; getMessage stays null until setMessage is called,
 * and getType identifies this wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.ReverseHeartBeatMessage;

/**
 * A reverse heartbeat to send. Type 1010.
 */
public class ReverseHeartBeatServiceMessage extends ServiceMessage {

	private ReverseHeartBeatMessage message;

	public ReverseHeartBeatMessage getMessage() {
		return message;
	}

	public void setMessage(ReverseHeartBeatMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1010;
	}
}
