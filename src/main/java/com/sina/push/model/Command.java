/*
 * Holds one command for the push service: its code, its channel and any parameters or data. It is
 * built either empty with setters or from an intent, reading the extras under the keys below.
 */
package com.sina.push.model;

import android.content.Intent;

import java.util.Arrays;

/**
 * A command for the push service: its code and channel, with the parameters, data and extra some
 * commands carry. From an intent: extras key.command, key.command.channel, key.command.params
 * (String[]) and key.command.data (byte[]).
 */
public class Command {

	public static final String KEY_COMMAND = "key.command";

	public static final String KEY_CHANNEL = "key.command.channel";

	public static final String KEY_PARAMS = "key.command.params";

	public static final String KEY_DATA = "key.command.data";

	/**
	 * -1 stands for "no command". It is also the value read when the intent lacks key.command.
	 */
	private int cmdCode = -1;

	private int channelCode = 0;

	private String[] params;

	private byte[] data;

	/**
	 * param and extra are never read from an intent, only set through their setters.
	 */
	private String param;

	private Object extra;

	public Command() {
	}

	/**
	 * A null intent leaves every default in place: code -1, channel 0, and params and data null. A
	 * missing array extra also yields null, so callers must check before indexing params.
	 */
	public Command(Intent intent) {
		if (intent != null) {
			cmdCode = intent.getIntExtra(KEY_COMMAND, -1);
			channelCode = intent.getIntExtra(KEY_CHANNEL, 0);
			params = intent.getStringArrayExtra(KEY_PARAMS);
			data = intent.getByteArrayExtra(KEY_DATA);
		}
	}

	public int getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(int cmdCode) {
		this.cmdCode = cmdCode;
	}

	public int getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(int channelCode) {
		this.channelCode = channelCode;
	}

	public String[] getParams() {
		return params;
	}

	public byte[] getData() {
		return data;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	/**
	 * Only code, channel and params are printed; data, param and extra are left out.
	 */
	@Override
	public String toString() {
		return "Command [cmdCode=" + cmdCode + ", channelCode=" + channelCode + ", params=" + Arrays.toString(params)
				+ "]";
	}
}
