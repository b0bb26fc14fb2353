/*
 * Task queued by reset that calls the report's reset under the reporter's lock, after every task
 * queued before it on the same worker.
 */
package com.sina.push.utils;

class ResetTask implements Runnable {
	final ConnectionReporter writer;
	final PushStatsReport source;
    	
    	ResetTask(ConnectionReporter writer, PushStatsReport source) {
    		this.writer = writer;
    		this.source = source;
    	}
        @Override
        public void run() {
            synchronized (writer.lock) {
                source.reset();
            }
        }
    }
