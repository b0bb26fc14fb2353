/*
 * Builds a type-10 frame whose body is the message id and then the aid, each as a 2-byte length
 * with UTF-8 bytes. getMessageId lets the caller match the gateway's answer.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Tells the gateway that a notification was clicked; it answers with a ClickFeedBackPacket. Type 10.
 */
public class ClickFeedBackMessage {

	private String messageId;

	private String aid;

	public ClickFeedBackMessage(String messageId, String aid) {
		this.messageId = messageId;
		this.aid = aid;
	}

	public String getMessageId() {
		return messageId;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 10, (byte) SocketConnection.sequence++);
		// The order of the two strings is the order the gateway reads them. A null id or aid is
		// written as an empty string of length 0.
		builder.writeString(messageId).writeString(aid);
		return builder.build();
	}

	@Override
	public String toString() {
		return "ClickFeedBackMessage [" + "messageId=" + messageId + ", "
				+ "aid=" + aid + "]";
	}
}
