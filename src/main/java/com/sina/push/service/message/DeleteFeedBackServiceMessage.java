/*
 * Carries a DeleteFeedBackMessage to be sent; getMessage stays null until setMessage is called,
 * and getType identifies this wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.DeleteFeedBackMessage;

/**
 * A delete feedback to send. Type 1009.
 */
public class DeleteFeedBackServiceMessage extends ServiceMessage {

	private DeleteFeedBackMessage message;

	public DeleteFeedBackMessage getMessage() {
		return message;
	}

	public void setMessage(DeleteFeedBackMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1009;
	}
}
