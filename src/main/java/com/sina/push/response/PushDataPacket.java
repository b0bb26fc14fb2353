/*
 * Holds one parsed push and lets it cross Parcel boundaries such as intent extras. Only the
 * original JSON text is written to the parcel. Reading it back runs PacketParser.parseJson again,
 * so the rebuilt packet has new MPS, ACTS and Bundle objects derived from that text.
 */
package com.sina.push.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.exception.PushParseException;
import com.sina.push.parser.PacketParser;

import java.util.List;

/**
 * A push payload as parsed from its JSON text (srcJson); it travels in intents as that text.
 */
public class PushDataPacket implements Parcelable {

	private final String srcJson;

	private final int appID;

	private final String msgID;

	private final boolean handleByApp;

	private final MPS mps;

	private final List<ACTS> acts;

	private final Bundle extra;

	public PushDataPacket(String srcJson, int appID, String msgID, boolean handleByApp, MPS mps,
			List<ACTS> acts, Bundle extra) {
		this.srcJson = srcJson;
		this.appID = appID;
		this.msgID = msgID;
		this.handleByApp = handleByApp;
		this.mps = mps;
		this.acts = acts;
		this.extra = extra;
	}

	public String getSrcJson() {
		return srcJson;
	}

	public int getAppID() {
		return appID;
	}

	public String getMsgID() {
		return msgID;
	}

	public boolean isHandleByApp() {
		return handleByApp;
	}

	public MPS getMPS() {
		return mps;
	}

	public List<ACTS> getACTS() {
		return acts;
	}

	public Bundle getExtra() {
		return extra;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// srcJson must hold the full payload, since constructor values that differ from it are
		// lost when the packet is unparcelled.
		dest.writeString(srcJson);
	}

	public static final Creator<PushDataPacket> CREATOR = new Creator<PushDataPacket>() {
		@Override
		public PushDataPacket createFromParcel(Parcel source) {
			try {
				return PacketParser.parseJson(source.readString());
			} catch (PushParseException e) {
				// createFromParcel cannot throw a checked exception, so a parse failure is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public PushDataPacket[] newArray(int size) {
			return new PushDataPacket[size];
		}
	};

	@Override
	public String toString() {
		return "PushDataPacket [appID=" + appID + ", msgID=" + msgID + ", handleByApp=" + handleByApp + ", mps=" + mps
				+ ", acts=" + acts + "]";
	}
}
