package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * A smart heartbeat carrying the next interval in seconds; the gateway answers with a CommandPacket. Type 18.
 */
public class SmartHeartBeatMessage {

	private String aid;

	private int interval;

	public SmartHeartBeatMessage(String aid, int interval) {
		this.aid = aid;
		this.interval = interval;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 18, (byte) SocketConnection.sequence++);
		// aid, then the interval as a 4-byte big-endian int.
		builder.writeString(aid).writeInt(interval, 4);
		return builder.build();
	}

	@Override
	public String toString() {
		return "SmartHeartBeatMessage [" + "aid=" + aid + ", "
				+ "interval=" + interval + "]";
	}
}
