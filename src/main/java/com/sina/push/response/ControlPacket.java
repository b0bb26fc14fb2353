package com.sina.push.response;

/**
 * A control command from the gateway: type 1 sets the log flag; types above 100 go to the host app.
 */
public class ControlPacket extends Packet {

	private final int type;

	private final int value;

	/**
	 * Both fields are signed 4-byte ints, read type first and then value.
	 */
	public ControlPacket(int type, int value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ControlPacket [" + "type=" + type + ", " + "value=" + value + "]";
	}
}
