/*
 * Wraps an incoming PushDataPacket; getPacket is null until setPacket runs, and getType tells
 * receivers what it holds.
 */
package com.sina.push.service.message;

import com.sina.push.response.PushDataPacket;

/**
 * A push that arrived. Type 1002.
 */
public class PushDataServiceMessage extends ServiceMessage {

	private PushDataPacket packet;

	public PushDataPacket getPacket() {
		return packet;
	}

	public void setPacket(PushDataPacket packet) {
		this.packet = packet;
	}

	@Override
	public int getType() {
		return 1002;
	}
}
