/*
 * Builds a type-12 frame whose body is the message id and then the aid, each as a 2-byte length
 * with UTF-8 bytes. Null strings go out empty.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Tells the gateway that a notification was swept away. Type 12.
 */
public class DeleteFeedBackMessage {

	private String messageId;

	private String aid;

	public DeleteFeedBackMessage(String messageId, String aid) {
		this.messageId = messageId;
		this.aid = aid;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 12, (byte) SocketConnection.sequence++);
		builder.writeString(messageId).writeString(aid);
		return builder.build();
	}

	@Override
	public String toString() {
		return "DeleteFeedBackMessage [" + "messageId=" + messageId + ", "
				+ "aid=" + aid + "]";
	}
}
