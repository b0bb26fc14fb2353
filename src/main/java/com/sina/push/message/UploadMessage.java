/*
 * Builds a type-13 frame whose body is the message id as a length-prefixed string, then the data
 * with a 4-byte length.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Data the host app sends up, with a message id. Type 13.
 */
public class UploadMessage {

	private byte[] data;

	private String messageId;

	public UploadMessage(byte[] data, String messageId) {
		this.data = data;
		this.messageId = messageId;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 13, (byte) SocketConnection.sequence++);
		// The id must come before the data because the reader takes fields in order. A null array
		// is written as length 0.
		builder.writeString(messageId).writeBytes(data);
		return builder.build();
	}

	@Override
	public String toString() {
		return "UploadMessage [" + "data=" + (data == null ? 0 : data.length) + ", "
				+ "messageId=" + messageId + "]";
	}
}
