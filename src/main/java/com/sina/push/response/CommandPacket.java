/*
 * Immutable value for gateway packet type 20, whose body is a single big-endian int holding the
 * interval.
 */
package com.sina.push.response;

/**
 * Sets the smart heartbeat interval, in seconds.
 */
public class CommandPacket extends Packet {

	private final int interval;

	public CommandPacket(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	@Override
	public String toString() {
		return "CommandPacket [" + "interval=" + interval + "]";
	}
}
