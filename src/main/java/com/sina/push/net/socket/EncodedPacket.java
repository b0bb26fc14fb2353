package com.sina.push.net.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * One frame of the gateway protocol: flag, type and sequence bytes, the body length as a 4-byte
 * big-endian int, then the body. In a body an int takes the number of bytes its field is given
 * (big-endian), a string is a 2-byte length and its UTF-8 bytes, raw bytes a 4-byte length and the
 * bytes.
 */
public class EncodedPacket {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Longest body accepted from the wire.
	 */
	private static final int MAX_BODY = 4 * 1024 * 1024;

	private final byte flag;

	private final byte type;

	private final byte sequence;

	private final byte[] body;

	public EncodedPacket(byte flag, byte type, byte sequence, byte[] body) {
		this.flag = flag;
		this.type = type;
		this.sequence = sequence;
		this.body = body;
	}

	public byte getFlag() {
		return flag;
	}

	public int getType() {
		// Masked so types above 127 are positive: 0x90 gives 144, not -112.
		return type & 0xff;
	}

	public byte getSequence() {
		return sequence;
	}

	public byte[] getBody() {
		return body;
	}

	public byte[] toBytes() {
		// The header is 7 bytes: flag, type, sequence, then a 4-byte length.
		byte[] frame = new byte[7 + body.length];
		frame[0] = flag;
		frame[1] = type;
		frame[2] = sequence;
		// Big-endian: a 300-byte body writes 00 00 01 2C.
		frame[3] = (byte) (body.length >>> 24);
		frame[4] = (byte) (body.length >>> 16);
		frame[5] = (byte) (body.length >>> 8);
		frame[6] = (byte) body.length;
		System.arraycopy(body, 0, frame, 7, body.length);
		return frame;
	}

	/**
	 * Reads one frame; blocks until it is complete.
	 */
	public static EncodedPacket read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte flag = din.readByte();
		byte type = din.readByte();
		byte sequence = din.readByte();
		int length = din.readInt();
		// readInt is signed, so a length field with the high bit set shows up as negative.
		if (length < 0 || length > MAX_BODY) {
			throw new IOException("bad frame length " + length);
		}
		byte[] body = new byte[length];
		// Throws EOFException if the stream ends before the body is complete.
		din.readFully(body);
		return new EncodedPacket(flag, type, sequence, body);
	}

	@Override
	public String toString() {
		return "EncodedPacket [flag=" + flag + ", type=" + getType() + ", seq=" + sequence + ", length=" + body.length + "]";
	}

	public static class PacketBuilder {

		private final byte flag;

		private final byte type;

		private final byte sequence;

		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		public PacketBuilder(byte flag, byte type, byte sequence) {
			this.flag = flag;
			this.type = type;
			this.sequence = sequence;
		}

		/**
		 * A null string is written as an empty one.
		 */
		public PacketBuilder writeString(String value) {
			// The length takes 2 bytes. 'é' gives 00 02 C3 A9.
			byte[] bytes = value == null ? new byte[0] : value.getBytes(UTF8);
			writeInt(bytes.length, 2);
			body.write(bytes, 0, bytes.length);
			return this;
		}

		public PacketBuilder writeInt(int value, int length) {
			// Most significant byte first; write keeps only the low 8 bits of each shift.
			// writeInt(300, 2) gives 01 2C, and writeInt(300, 1) gives only 2C.
			for (int i = length - 1; i >= 0; i--) {
				body.write(value >>> (8 * i));
			}
			return this;
		}

		public PacketBuilder writeBytes(byte[] value) {
			byte[] bytes = value == null ? new byte[0] : value;
			writeInt(bytes.length, 4);
			body.write(bytes, 0, bytes.length);
			return this;
		}

		public EncodedPacket build() {
			return new EncodedPacket(flag, type, sequence, body.toByteArray());
		}
	}
}
