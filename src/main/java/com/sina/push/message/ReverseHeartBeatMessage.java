/*
 * Builds a type-21 frame whose body is only the aid, as a 2-byte length and its UTF-8 bytes. The
 * sequence is the next shared counter value.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Answers a heartbeat the gateway started. Type 21.
 */
public class ReverseHeartBeatMessage {

	private String aid;

	public ReverseHeartBeatMessage(String aid) {
		this.aid = aid;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 21, (byte) SocketConnection.sequence++);
		builder.writeString(aid);
		return builder.build();
	}

	@Override
	public String toString() {
		return "ReverseHeartBeatMessage [" + "aid=" + aid + "]";
	}
}
