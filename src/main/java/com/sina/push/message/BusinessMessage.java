/*
 * Wraps raw host-app bytes in a type-16 frame. The body is a 4-byte length followed by the bytes,
 * and a null array goes out as length 0.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Business data the host app sends up. Type 16.
 */
public class BusinessMessage {

	private byte[] data;

	public BusinessMessage(byte[] data) {
		this.data = data;
	}

	public EncodedPacket encode() {
		// The flag byte is the session id from the last version exchange. Each call takes the next
		// shared sequence number, keeping only its low 8 bits.
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 16, (byte) SocketConnection.sequence++);
		builder.writeBytes(data);
		return builder.build();
	}

	@Override
	public String toString() {
		return "BusinessMessage [" + "data=" + (data == null ? 0 : data.length) + "]";
	}
}
