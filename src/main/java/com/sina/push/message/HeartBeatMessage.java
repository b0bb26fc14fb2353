/*
 * Builds a type-3 frame whose body is the aid as a length-prefixed string, then appId in 2
 * big-endian bytes. The flag is the current session id.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * A heartbeat on the data session; the gateway answers with a HeartBeatPacket. Type 3.
 */
public class HeartBeatMessage {

	private String aid;

	private int appId;

	public HeartBeatMessage(String aid, int appId) {
		this.aid = aid;
		this.appId = appId;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 3, (byte) SocketConnection.sequence++);
		// appId keeps only its low 16 bits, so for example 1004 becomes 0x03 0xEC.
		builder.writeString(aid).writeInt(appId, 2);
		return builder.build();
	}

	@Override
	public String toString() {
		return "HeartBeatMessage [" + "aid=" + aid + ", "
				+ "appId=" + appId + "]";
	}
}
