/*
 * Builds a type-9 frame reporting on a control packet. The body is its type and value, then an
 * error number where 0 means it was applied.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * The result of a control packet: its type and value and 0 if it was applied. Type 9.
 */
public class CommandFeedBackMessage {

	private int type;

	private int value;

	private int errno;

	public CommandFeedBackMessage(int type, int value, int errno) {
		this.type = type;
		this.value = value;
		this.errno = errno;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 9, (byte) SocketConnection.sequence++);
		// type and value take 4 bytes each, big-endian, and errno takes 1, so only its low 8 bits
		// are written. For example, 258 is sent as 2.
		builder.writeInt(type, 4).writeInt(value, 4).writeInt(errno, 1);
		return builder.build();
	}

	@Override
	public String toString() {
		return "CommandFeedBackMessage [" + "type=" + type + ", "
				+ "value=" + value + ", "
				+ "errno=" + errno + "]";
	}
}
