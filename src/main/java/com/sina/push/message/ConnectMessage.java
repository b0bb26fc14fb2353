/*
 * Builds the type-1 frame that opens a connect session, carrying the client's identity fields in a
 * fixed order. The flag is the current session id and the sequence is the next shared counter
 * value.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

/**
 * Opens a connect session: who the client is. The gateway answers with an AuthResponse. Type 1.
 */
public class ConnectMessage {

	private String aid;

	private String gdid;

	private String ua;

	private int appId;

	private String gsid;

	private long uid;

	private String extra;

	private int reserved;

	public ConnectMessage(String aid, String gdid, String ua, int appId, String gsid, long uid, String extra, int reserved) {
		this.aid = aid;
		this.gdid = gdid;
		this.ua = ua;
		this.appId = appId;
		this.gsid = gsid;
		this.uid = uid;
		this.extra = extra;
		this.reserved = reserved;
	}

	public EncodedPacket encode() {
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				(byte) SocketConnection.sessionId, (byte) 1, (byte) SocketConnection.sequence++);
		// Field order is aid, gdid, ua, appId (2 bytes), gsid, uid, extra, reserved (1 byte). uid
		// travels as decimal text, so uid 123 becomes length 3 and then "123". appId keeps only
		// its low 16 bits, so 70000 is sent as 4464.
		builder.writeString(aid).writeString(gdid).writeString(ua).writeInt(appId, 2).writeString(gsid)
				.writeString(String.valueOf(uid)).writeString(extra).writeInt(reserved, 1);
		return builder.build();
	}

	@Override
	public String toString() {
		return "ConnectMessage [" + "aid=" + aid + ", "
				+ "gdid=" + gdid + ", "
				+ "ua=" + ua + ", "
				+ "appId=" + appId + ", "
				+ "gsid=" + gsid + ", "
				+ "uid=" + uid + ", "
				+ "extra=" + extra + ", "
				+ "reserved=" + reserved + "]";
	}
}
