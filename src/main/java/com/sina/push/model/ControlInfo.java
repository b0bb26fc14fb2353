/*
 * A Parcelable carrying the type and value of a gateway control command to the host app.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A control command of the gateway passed on to the host app.
 */
public class ControlInfo implements Parcelable {

	private int type;

	private int value;

	public ControlInfo() {
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * type is written before value, and createFromParcel reads them in the same order; swapping
	 * either side would exchange the two numbers.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(value);
	}

	public static final Creator<ControlInfo> CREATOR = new Creator<ControlInfo>() {
		@Override
		public ControlInfo createFromParcel(Parcel source) {
			ControlInfo info = new ControlInfo();
			info.type = source.readInt();
			info.value = source.readInt();
			return info;
		}

		@Override
		public ControlInfo[] newArray(int size) {
			return new ControlInfo[size];
		}
	};

	@Override
	public String toString() {
		return "ControlInfo [type=" + type + ", value=" + value + "]";
	}
}
