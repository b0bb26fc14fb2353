/*
 * Task queued by writeTempLog that overwrites the temporary file with the report's current JSON.
 * It holds the reporter's lock and an exclusive file lock while it writes. When no temporary path
 * is available, as with no positive uid or a directory over 3 MB, it does nothing.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

class TempLogTask implements Runnable {
	final ConnectionReporter writer;
	final PushStatsReport source;
    	
    	TempLogTask(ConnectionReporter writer, PushStatsReport source) {
    		this.writer = writer;
    		this.source = source;
    	}
        @Override
        public void run() {
            synchronized (writer.lock) {
                File file = writer.prepareLogFile(true);
                if (file != null) {
                    FileLock lock = null;
                    FileOutputStream lockStream = null;
                    try {
                        // Opening this stream with append false empties the file before the lock
                        // is taken; the stream only supplies the channel, and writeLogToFile
                        // writes through a stream of its own.
                        lockStream = new FileOutputStream(file, false);
                        lock = lockStream.getChannel().lock();
                        // Null JSON makes writeLogToFile build it from the report at this moment,
                        // so the snapshot reflects the state when the task runs, not when it was
                        // queued.
                        writer.writeLogToFile(file, source, true, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (lock != null) { // 释放文件锁
                            try {
                                lock.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (lockStream != null) {
                            try {
                                lockStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
