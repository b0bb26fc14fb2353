/*
 * Builds a type-6 frame whose body is the message id and then the aid, each as a 2-byte length
 * with UTF-8 bytes. Null strings go out empty.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Tells the gateway that a push message arrived. Type 6.
 */
public class PushFeedBackMessage {

	private String msgId;

	private String aid;

	public PushFeedBackMessage(String msgId, String aid) {
		this.msgId = msgId;
		this.aid = aid;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 6, (byte) SocketConnection.sequence++);
		builder.writeString(msgId).writeString(aid);
		return builder.build();
	}

	@Override
	public String toString() {
		return "PushFeedBackMessage [" + "msgId=" + msgId + ", "
				+ "aid=" + aid + "]";
	}
}
