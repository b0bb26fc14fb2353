/*
 * A Parcelable that carries one raw packet as a single byte array.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A packet for the Weibo app, passed on as it came.
 */
public class WesyncData implements Parcelable {

	private byte[] packet;

	public WesyncData() {
	}

	public byte[] getPacket() {
		return packet;
	}

	public void setPacket(byte[] packet) {
		this.packet = packet;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(packet);
	}

	public static final Creator<WesyncData> CREATOR = new Creator<WesyncData>() {
		@Override
		public WesyncData createFromParcel(Parcel source) {
			WesyncData data = new WesyncData();
			// createByteArray returns null when a null array was written, so a packet that was
			// never set comes back as null, not as an empty array.
			data.packet = source.createByteArray();
			return data;
		}

		@Override
		public WesyncData[] newArray(int size) {
			return new WesyncData[size];
		}
	};
}
