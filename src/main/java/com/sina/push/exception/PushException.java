/*
 * The checked base exception of the SDK, carrying a message and an optional cause.
 */
package com.sina.push.exception;

public class PushException extends Exception {

	public PushException(String message) {
		super(message);
	}

	public PushException(String message, Throwable cause) {
		super(message, cause);
	}
}
