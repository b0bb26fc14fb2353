package com.sina.push.response;

/**
 * The answer to a connect: result 0 ok, 17 gdid changed; the aid the gateway knows the client by, and whether to reconnect after a drop and whether the user switched.
 */
public class AuthResponse extends Packet {

	private final int result;

	private final String aid;

	private final boolean reconnectEnabled;

	private final boolean switchUser;

	/**
	 * BinMessageParser builds this from a result byte, the aid string and two flag bytes, where
	 * only 1 means true.
	 */
	public AuthResponse(int result, String aid, boolean reconnectEnabled, boolean switchUser) {
		this.result = result;
		this.aid = aid;
		this.reconnectEnabled = reconnectEnabled;
		this.switchUser = switchUser;
	}

	public int getResult() {
		return result;
	}

	public String getAid() {
		return aid;
	}

	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}

	public boolean isSwitchUser() {
		return switchUser;
	}

	@Override
	public String toString() {
		return "AuthResponse [" + "result=" + result + ", " + "aid=" + aid + ", " + "reconnectEnabled=" + reconnectEnabled + ", " + "switchUser=" + switchUser + "]";
	}
}
