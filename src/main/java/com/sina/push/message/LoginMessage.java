/*
 * Holds the login identity fields and encodes them into a packet whose header has a flag built
 * from the shared session id, type byte 14 and the next shared sequence number. Subclasses reuse
 * these fields and generateFlag and append their own fields after the base ones.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;
import com.sina.push.utils.LogUtil;

public class LoginMessage {

	protected String aid;

	protected String gdid;

	protected int appId;

	protected int master;

	/**
	 * 
	 * @param gdid
	 *            GDID
	 * @param appid
	 *            应用id
	 */
	public LoginMessage(String gdid, int appid, String aid, int master) {

		this.aid = aid;

		this.gdid = gdid;

		this.appId = appid;

		this.master = master;
	}

	public EncodedPacket toPacket() {

		// The post-increment on the static sequence is a side effect, so calling toPacket twice
		// consumes two sequence numbers.
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				generateFlag(SocketConnection.sessionId),
				(byte) 14, (byte) SocketConnection.sequence++);

		// This write order is the body layout: gdid, appId in 2 bytes, aid, then master in 1 byte.
		builder.writeString(gdid).writeInt(appId, 2).writeString(aid).writeInt(master, 1);

		return builder.build();
	}

	protected byte generateFlag(int sessionID) {

		// combine the session id with the fixed login flag bits
		int generatedFlag = sessionID | 6;

		LogUtil.info("LoginMessage, generatedFlag = " + generatedFlag);

		return (byte) generatedFlag;

	}

	@Override
	public String toString() {

		return "LoginMessage [gdid=" + gdid + ", appid=" + appId + ", aid="
				+ aid + ", master=" + master + "]";
	}
}
