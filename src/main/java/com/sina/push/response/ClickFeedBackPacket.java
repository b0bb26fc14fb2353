/*
 * Immutable reply for gateway packet type 11, which BinMessageParser reads as a message id string
 * followed by one unsigned result byte.
 */
package com.sina.push.response;

/**
 * The answer to a click feedback: 0 received, 1 send again.
 */
public class ClickFeedBackPacket extends Packet {

	private final String msgId;

	private final int result;

	public ClickFeedBackPacket(String msgId, int result) {
		this.msgId = msgId;
		this.result = result;
	}

	public String getMsgId() {
		return msgId;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ClickFeedBackPacket [" + "msgId=" + msgId + ", " + "result=" + result + "]";
	}
}
