/*
 * Task queued by recordLog that forwards one report snapshot to the external helper and, once push
 * configuration is initialized, appends the same snapshot to the main log. Both branches empty the
 * temporary file, so a temporary snapshot is dropped once a full record has been made. The whole
 * run holds the reporter's lock.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import com.sina.push.datacenter.PushConfig;

import org.json.JSONObject;

class RecordLogTask implements Runnable {
	final ConnectionReporter writer;
	final PushStatsReport source;
    	
    	RecordLogTask(ConnectionReporter writer, PushStatsReport source) {
    		this.writer = writer;
    		this.source = source;
    	}
        @Override
        public void run() {
            // Holding the shared lock keeps this work from interleaving with the reset, temp and
            // upload tasks.
            synchronized (writer.lock) {
                File file = null;
                // 将日志转发给统计
                JSONObject jsonObject = writer.collectLog(source);
                // 将日志保存到本地
                if (PushConfig.initialized) {
                    FileLock lock = null;
                    FileOutputStream out = null;
                    try {
                        // The main log path is fetched before the temporary file is cleared, so a
                        // null path still clears the temporary file before returning.
                        file = writer.getLogFile();
                        writer.clearLogFile();
                        if (file == null) { // 无法获取日志文件，取消写操作
                            return;
                        }
                        // This stream is held only for the lock, and writeLogToFile opens its own
                        // stream to append.
                        out = new FileOutputStream(file, true);
                        // An exclusive lock on the main file is held while writeLogToFile appends
                        // through its own stream to the same file.
                        lock = out.getChannel().lock();
                        // Passing the JSON that was already built means the file and the helper
                        // receive identical content.
                        writer.writeLogToFile(file, source, false, jsonObject);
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
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Before initialization the temporary snapshot is still discarded, so a later
                    // upload will not resend it.
                    writer.clearLogFile();
                }
            }
        }
    }
