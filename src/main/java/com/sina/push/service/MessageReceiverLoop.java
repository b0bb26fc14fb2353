package com.sina.push.service;

import android.os.Looper;

import com.sina.push.utils.LogUtil;

/**
 * Runs the receive loop on its own thread; the loop ends when running is cleared or dispatchLoop
 * throws, and the thread then parks in Looper.loop() until the looper is quit (at once after a
 * throw).
 */
class MessageReceiverLoop implements Runnable {

	final PushMessageDispatcher receiver;

	MessageReceiverLoop(PushMessageDispatcher dispatch) {
		this.receiver = dispatch;
	}

	@Override
	public void run() {
		// A Looper is prepared here and published on the dispatcher so code that holds it can call
		// quit() to release this thread.
		Looper.prepare();
		receiver.looper = Looper.myLooper();
		try {
			do {
				if (!receiver.running)
					break;
				LogUtil.info((new StringBuilder())
						.append("MessageReceiverHandler startHandle mIsRunning=")
						.append(receiver.running).toString());
				receiver.dispatchLoop();
				Thread.sleep(500L);
			} while (true);
		} catch (Exception ex) {
			Looper.myLooper().quit();
			ex.printStackTrace();
			LogUtil.error((new StringBuilder()).append(
					"MessageReceiveHandler ex:").append(ex.toString())
					.toString());
		} finally {
			// Cleared on every exit path so the dispatcher reads as stopped.
			receiver.running = false;
		}
		Looper.loop();
	}
}
