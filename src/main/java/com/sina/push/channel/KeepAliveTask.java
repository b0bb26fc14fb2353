package com.sina.push.channel;

import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;

/**
 * Runs when the service is woken before push was ever initialised: there is no channel to keep
 * alive, so it closes down, which stops the service.
 */
class KeepAliveTask implements Runnable {

	private final ChannelManager manager;

	KeepAliveTask(ChannelManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		LogUtil.info("KeepAliveTask: push not initialised, stop the service");
		Command command = new Command();
		command.setCmdCode(501);
		manager.handleCommand(command);
	}
}
