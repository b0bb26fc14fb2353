/*
 * Body of the dispatch thread: it prepares a Looper, publishes it to the handler so stop can quit
 * it, and calls handleSendMessages with a 500 ms pause while running stays set. On exit it clears
 * running and parks in Looper.loop() until the looper is quit; an unexpected exception quits it
 * first, so the thread then ends at once.
 */
package com.sina.push.service;

import android.os.Looper;

import com.sina.push.utils.LogUtil;

class MessageSendRunnable implements Runnable {

	final MessageSendHandler handler;

	@Override
	public void run() {
		Looper.prepare();
		handler.looper = Looper.myLooper();
		try {
			do {
				if (!handler.running)
					break;
				LogUtil.debug((new StringBuilder())
						.append("MessageSendHandler startHandle mIsRunning:")
						.append(handler.running).toString());
				handler.handleSendMessages();
				Thread.sleep(500L);
			} while (true);
		} catch (InterruptedException ie) {
			LogUtil.info("MessageSendHandler InterruptedException");
		} catch (Exception ex) {
			Looper.myLooper().quit();
			ex.printStackTrace();
			LogUtil.error((new StringBuilder())
					.append("MessageSendHandler ex:").append(ex.toString())
					.toString());
		} finally {
			handler.running = false;
			LogUtil.info((new StringBuilder()).append("finally mIsRunning")
					.append(handler.running).toString());
		}
		Looper.loop();
	}

	MessageSendRunnable(MessageSendHandler messagesendhandler) {
		handler = messagesendhandler;
	}
}
