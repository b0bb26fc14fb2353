package com.sina.push.channel;

import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;

/**
 * Started when the service is asked to keep the channel alive before push was initialised: it
 * gives the init command time to come, and stops the service if no channel was opened by then.
 */
class KeepAliveTask implements Runnable {

	/**
	 * 10 seconds.
	 */
	private static final long WAIT_FOR_INIT = 10 * 1000;

	private final ChannelManager manager;

	KeepAliveTask(ChannelManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(WAIT_FOR_INIT);
		} catch (InterruptedException e) {
			// An interrupt cancels the check, and the service keeps running.
			return;
		}
		// A state of -1 means no channel was opened while waiting.
		if (manager.getChannelState() == -1) {
			LogUtil.info("KeepAliveTask: push was not initialised, stop the service");
			Command command = new Command();
			// Handled like an explicit 501, which stops the service.
			command.setCmdCode(501);
			manager.handleCommand(command);
		}
	}
}
