package com.sina.push.response;

/**
 * The gateway's answer to a smart heartbeat.
 */
public class HeartBeatAckResponse extends Packet {

	/**
	 * Carries no fields; the packet type alone is the answer.
	 */
	@Override
	public String toString() {
		return "HeartBeatAckResponse []";
	}
}
