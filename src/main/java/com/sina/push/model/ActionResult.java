/*
 * A Parcelable carrying an action name, a result code (1 for success) and a reason to the host
 * app. CREATOR rebuilds it field by field.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a channel action sent to the host app: the action, 1 for success, and a reason.
 */
public class ActionResult implements Parcelable {

	private String action;

	private int resultCode;

	private String reason;

	public ActionResult() {
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written as action, resultCode, reason. createFromParcel reads them back in that
	 * same order, so the two methods must be changed together or values land in the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		dest.writeInt(resultCode);
		dest.writeString(reason);
	}

	public static final Creator<ActionResult> CREATOR = new Creator<ActionResult>() {
		@Override
		public ActionResult createFromParcel(Parcel source) {
			ActionResult result = new ActionResult();
			result.action = source.readString();
			result.resultCode = source.readInt();
			result.reason = source.readString();
			return result;
		}

		@Override
		public ActionResult[] newArray(int size) {
			return new ActionResult[size];
		}
	};

	@Override
	public String toString() {
		return "ActionResult [action=" + action + ", resultCode=" + resultCode + ", reason=" + reason + "]";
	}
}
