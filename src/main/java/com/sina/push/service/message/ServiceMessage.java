package com.sina.push.service.message;

/**
 * A message passed between the push service's threads, tagged with its type and appid.
 */
public abstract class ServiceMessage {

	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Each subclass returns its own fixed code, from 1001 to 1011.
	 */
	public abstract int getType();
}
