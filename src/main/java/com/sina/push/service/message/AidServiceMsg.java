/*
 * Immutable ServiceMessage: the aid is set once in the constructor and getType always returns
 * 1004.
 */
package com.sina.push.service.message;

/**
 * The aid the gateway gave the device. Type 1004.
 */
public class AidServiceMsg extends ServiceMessage {

	private final String aid;

	public AidServiceMsg(String aid) {
		this.aid = aid;
	}

	public String getAid() {
		return aid;
	}

	@Override
	public int getType() {
		return 1004;
	}
}
