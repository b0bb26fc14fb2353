/*
 * Extends the login message with an application version and a network status, and writes both
 * after the inherited login fields in a packet with the same type byte 14.
 */
package com.sina.push.message;

import com.sina.push.net.socket.EncodedPacket;
import com.sina.push.net.socket.SocketConnection;

public class ExtendedLoginMessage extends LoginMessage {

	private String appVersion; // 应用版本
	
	private int netStatus;// 当前网络状态
	
	

	public ExtendedLoginMessage(String gdid, int appid, String aid,
			int master, String version) {

		super(gdid, appid, aid, master);

		this.appVersion = version;
	}

	public ExtendedLoginMessage(String gdid, int appid, String aid,
			int master, String version, int netStatus) {
		
		// Chains to the five-argument constructor so the shared fields and version are set first;
		// with the five-argument form netStatus stays 0 and is still written to the packet.
		this(gdid, appid, aid, master, version);
		
		this.netStatus = netStatus;
	}
	

	@Override
	public EncodedPacket toPacket() {

		// Reading SocketConnection.sequence++ advances the shared static counter, so each call
		// uses up one sequence number.
		EncodedPacket.PacketBuilder builder = new EncodedPacket.PacketBuilder(
				generateFlag(SocketConnection.sessionId),
				(byte) 14, (byte) SocketConnection.sequence++);

		// Keeps the base field order and widths (appId in 2 bytes, master in 1), then appends
		// appVersion and netStatus in 1 byte.
		builder.writeString(gdid).writeInt(appId, 2).writeString(aid).writeInt(master, 1).writeString(appVersion)
				.writeInt(netStatus, 1);

		return builder.build();
	}

	@Override
	public String toString() {
		return "LoginMessage [gdid=" + gdid + ", appid=" + appId + ", aid="
				+ aid + ", master=" + master + ", appVersion = " + appVersion
				+ ", net_status = " + netStatus + "]";
	}
}
