/*
 * Worker thread at background priority that takes tasks from a shared blocking queue one at a time
 * and calls onPrepare, execute, then finish on each; a cancelled task only gets finish.
 */
package com.weibo.cd.base.util.task;

import android.os.Process;

import java.util.concurrent.BlockingQueue;

class Dispatcher extends Thread {

	private final BlockingQueue<Task<?>> queue;

	private volatile boolean quitRequested = false;

	public Dispatcher(BlockingQueue<Task<?>> queue) {
		this.queue = queue;
	}

	public void quit() {
		quitRequested = true;
		interrupt();
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Task<?> task;
		while (true) {
			try {
				task = queue.take();
			} catch (InterruptedException e) {
				// Only quit() ends the loop; any other interrupt is ignored.
				if (quitRequested) {
					return;
				} else {
					continue;
				}
			}
			if (task.isCancelled()) {
				task.finish();
				continue;
			}
			task.onPrepare();
			task.execute();
			task.finish();
		}
	}
}
