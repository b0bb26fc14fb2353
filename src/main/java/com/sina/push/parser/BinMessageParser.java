/*
 * Decodes a gateway frame body into a typed response object, picking the class by the frame's type
 * number. Integers are big-endian, as DataInputStream reads them. Strings carry a two-byte
 * unsigned length before their UTF-8 bytes, and byte blocks carry a four-byte signed length. A
 * short or malformed body surfaces as PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.response.AuthResponse;
import com.sina.push.response.ClickFeedBackPacket;
import com.sina.push.response.CommandPacket;
import com.sina.push.response.ConfigResponse;
import com.sina.push.response.ControlPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatAckResponse;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginResponsePacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushAckResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the packets a gateway sends, by type: 2 auth, 4 heartbeat, 5 push, 7 disconnect,
 * 8 control, 11 click feedback, 15 login, 17 push ack, 19 heartbeat ack, 20 command. Other types
 * give null.
 */
public class BinMessageParser {

	public static Packet parse(EncodedPacket packet) throws PushParseException {
		if (packet == null) {
			throw new PushParseException("no packet");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getBody()));
		try {
			switch (packet.getType()) {
			case 2:
				// Java evaluates arguments left to right, so argument order is wire order: the
				// result byte, the aid string, then the two flag bytes, each true only when it is
				// exactly 1.
				return new AuthResponse(in.readUnsignedByte(), readString(in), in.readUnsignedByte() == 1,
						in.readUnsignedByte() == 1);
			case 4:
				return new HeartBeatPacket(in.readInt());
			case 5:
				return new ConfigResponse(readString(in), in.readUnsignedByte(), in.readUnsignedByte(), readBytes(in));
			case 7:
				return new DisconnectPacket(in.readInt(), in.readInt());
			case 8:
				return new ControlPacket(in.readInt(), in.readInt());
			case 11:
				return new ClickFeedBackPacket(readString(in), in.readUnsignedByte());
			case 15:
				return new LoginResponsePacket(in.readUnsignedByte());
			case 17:
				return new PushAckResponse(readBytes(in), readString(in));
			case 19:
				return new HeartBeatAckResponse();
			case 20:
				return new CommandPacket(in.readInt());
			// Unknown types give null rather than an exception, so callers must check for null.
			default:
				return null;
			}
		} catch (IOException e) {
			throw new PushParseException("bad packet " + packet, e);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		// The unsigned 16-bit prefix limits a string to 0 to 65535 bytes, and readFully throws
		// EOFException if fewer bytes remain.
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Bad lengths are rejected before allocating. For example, a prefix of 1000 with 20 bytes
		// left fails here instead of allocating 1000 bytes.
		if (length < 0 || length > in.available()) {
			throw new IOException("bad length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}
}
