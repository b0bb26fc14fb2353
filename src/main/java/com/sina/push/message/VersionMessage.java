/*
 * Builds a version packet whose flag and type header bytes are both 0, with the next shared
 * sequence number; its only body field is flag, written as a 4-byte integer.
 */
package com.sina.push.message;

import android.content.Context;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

public class VersionMessage {

	/**
	 * Appears only in toString output; the packet body carries flag, not this value.
	 */
	private int protocolVersion = 0;

	private int flag = 1;

	public VersionMessage() {

	}

	public EncodedPacket toPacket(Context context) {

		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder((byte) 0, (byte) 0,
				(byte) SocketConnection.sequence++);

		builder.writeInt(flag, 4);

		return builder.build();
	}

	@Override
	public String toString() {

		return "VersionMessage [protocolversion=" + protocolVersion + "]";
	}
}
