/*
 * Carries a BusinessMessage set through setBusinessMessage; getMessage returns null until then,
 * and getType lets receivers identify this wrapper.
 */
package com.sina.push.service.message;

import com.sina.push.message.BusinessMessage;

/**
 * Business data to send up. Type 1003.
 */
public class BusinessServiceMessage extends ServiceMessage {

	private BusinessMessage message;

	public BusinessMessage getMessage() {
		return message;
	}

	public void setBusinessMessage(BusinessMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return 1003;
	}
}
