package com.sina.push.response;

/**
 * Asks the client to go away: wait firstWaitTime seconds, close, then wait secondWaitTime seconds before reconnecting (-1: do not reconnect).
 */
public class DisconnectPacket extends Packet {

	private final int firstWaitTime;

	private final int secondWaitTime;

	/**
	 * Both waits are signed 4-byte ints in seconds. A second wait of -1 means stay disconnected.
	 */
	public DisconnectPacket(int firstWaitTime, int secondWaitTime) {
		this.firstWaitTime = firstWaitTime;
		this.secondWaitTime = secondWaitTime;
	}

	public int getFirstWaitTime() {
		return firstWaitTime;
	}

	public int getSecondWaitTime() {
		return secondWaitTime;
	}

	@Override
	public String toString() {
		return "DisconnectPacket [" + "firstWaitTime=" + firstWaitTime + ", " + "secondWaitTime=" + secondWaitTime + "]";
	}
}
