package com.sina.push.response;

/**
 * The register server's answer: the device's gdid.
 */
public class PushResponse {

	private final String gdid;

	/**
	 * ResponseParser builds this only with a non-empty gdid.
	 */
	public PushResponse(String gdid) {
		this.gdid = gdid;
	}

	public String getGdid() {
		return gdid;
	}

	@Override
	public String toString() {
		return "PushResponse [gdid=" + gdid + "]";
	}
}
