package com.sina.push.response;

/**
 * A push message: its id, 1 if the client must confirm it, the payload encoding (key: 0 plain, 1 gzip) and the payload.
 */
public class ConfigResponse extends Packet {

	private final String msgId;

	private final int feedBackFlag;

	private final int key;

	private final byte[] data;

	/**
	 * feedBackFlag and key are single unsigned bytes. data is the raw payload, which PacketParser
	 * unzips when key is 1.
	 */
	public ConfigResponse(String msgId, int feedBackFlag, int key, byte[] data) {
		this.msgId = msgId;
		this.feedBackFlag = feedBackFlag;
		this.key = key;
		this.data = data;
	}

	public String getMsgId() {
		return msgId;
	}

	public int getFeedBackFlag() {
		return feedBackFlag;
	}

	public int getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Only the payload length is logged, not its bytes.
		return "ConfigResponse [" + "msgId=" + msgId + ", " + "feedBackFlag=" + feedBackFlag + ", " + "key=" + key + ", " + "data=" + (data == null ? 0 : data.length) + "]";
	}
}
