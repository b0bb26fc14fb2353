package com.sina.push.channel;

import com.sina.push.model.Command;

/**
 * A push channel the ChannelManager drives.
 */
public interface Channel {

	/**
	 * The code says what to do; some codes also carry params, data or an extra.
	 */
	void handleCommand(Command command);

	void open();

	void close();
}
