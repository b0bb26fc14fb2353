package com.sina.push.response;

/**
 * The answer to a login: result 0 ok.
 */
public class LoginResponsePacket extends Packet {

	private final int result;

	/**
	 * One unsigned byte from the body, so 0 to 255.
	 */
	public LoginResponsePacket(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "LoginResponsePacket [" + "result=" + result + "]";
	}
}
