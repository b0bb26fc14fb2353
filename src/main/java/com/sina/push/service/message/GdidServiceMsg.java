package com.sina.push.service.message;

import android.os.Bundle;

/**
 * The device's gdid for the host app; it travels as a Bundle (keys appid, gdid). Type 1001.
 */
public class GdidServiceMsg extends ServiceMessage {

	private String gdid;

	public String getGdid() {
		return gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public Bundle getParams() {
		Bundle bundle = new Bundle();
		bundle.putString("appid", getAppId());
		bundle.putString("gdid", gdid);
		return bundle;
	}

	/**
	 * A null bundle leaves both fields unchanged, and a missing key sets its field to null.
	 */
	public void parserFromBundle(Bundle bundle) {
		if (bundle != null) {
			setAppId(bundle.getString("appid"));
			gdid = bundle.getString("gdid");
		}
	}

	@Override
	public int getType() {
		return 1001;
	}
}
