/*
 * A PushException subtype that takes a message and an optional cause, both passed straight up.
 */
package com.sina.push.exception;

public class PushApiException extends PushException {

	public PushApiException(String message) {
		super(message);
	}

	public PushApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
