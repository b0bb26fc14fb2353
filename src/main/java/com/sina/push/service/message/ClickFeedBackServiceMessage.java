/*
 * Carries a ClickFeedBackMessage to be sent; getMessage is null until setMessage runs, and getType
 * identifies the wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.ClickFeedBackMessage;

/**
 * A click feedback to send. Type 1008.
 */
public class ClickFeedBackServiceMessage extends ServiceMessage {

	private ClickFeedBackMessage message;

	public ClickFeedBackMessage getMessage() {
		return message;
	}

	public void setMessage(ClickFeedBackMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1008;
	}
}
