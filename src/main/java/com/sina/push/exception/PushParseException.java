/*
 * A PushException subtype that takes a message and an optional cause, both passed straight up.
 */
package com.sina.push.exception;

public class PushParseException extends PushException {

	public PushParseException(String message) {
		super(message);
	}

	public PushParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
