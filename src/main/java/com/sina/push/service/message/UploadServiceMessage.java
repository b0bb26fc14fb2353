/*
 * Carries an UploadMessage set through setUploadMessage; getMessage is null until then, and
 * getType identifies the wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.UploadMessage;

/**
 * Upload data to send up. Type 1006.
 */
public class UploadServiceMessage extends ServiceMessage {

	private UploadMessage message;

	public UploadMessage getMessage() {
		return message;
	}

	public void setUploadMessage(UploadMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1006;
	}
}
