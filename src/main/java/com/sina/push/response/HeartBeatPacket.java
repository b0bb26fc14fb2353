package com.sina.push.response;

/**
 * The gateway's heartbeat answer with the interval it wants, in seconds.
 */
public class HeartBeatPacket extends Packet {

	private final int interval;

	/**
	 * Seconds, as a signed 4-byte int taken from the body.
	 */
	public HeartBeatPacket(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	@Override
	public String toString() {
		return "HeartBeatPacket [" + "interval=" + interval + "]";
	}
}
