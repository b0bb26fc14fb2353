package com.sina.push.response;

/**
 * A packet for the Weibo app (appid 1004) with its log id.
 */
public class PushAckResponse extends Packet {

	private final byte[] packet;

	private final String logId;

	/**
	 * packet is the length-checked byte field, and logId follows it in the body.
	 */
	public PushAckResponse(byte[] packet, String logId) {
		this.packet = packet;
		this.logId = logId;
	}

	public byte[] getPacket() {
		return packet;
	}

	public String getLogId() {
		return logId;
	}

	@Override
	public String toString() {
		// Only the byte count of the packet is logged.
		return "PushAckResponse [" + "packet=" + (packet == null ? 0 : packet.length) + ", " + "logId=" + logId + "]";
	}
}
