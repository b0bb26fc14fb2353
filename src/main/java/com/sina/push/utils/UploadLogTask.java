/*
 * Task queued by flushLogs that moves a leftover temporary snapshot into the normal record path.
 * It reads the temporary file and forwards its JSON to the external helper, appends the same text
 * to the main log when push configuration is initialized, and then empties the temporary file. The
 * temporary file is emptied even when reading, parsing or appending fails, so a snapshot that
 * cannot be parsed is dropped. Running under the reporter's lock keeps it apart from the record,
 * temp and reset tasks.
 */
package com.sina.push.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.Map;

import com.sina.push.datacenter.PushConfig;

import org.json.JSONObject;

class UploadLogTask implements Runnable {
	final ConnectionReporter writer;
	
    	UploadLogTask(ConnectionReporter writer) {
    		this.writer = writer;
    	}
        @Override
        public void run() {
            synchronized (writer.lock) {
                // 先处理临时日志文件中的数据
                File file = writer.prepareLogFile(true);
                FileLock lock = null;
                // A missing or empty temporary file skips everything, including the final clear.
                if (file != null && file.length() > 0) { // 临时日志非空
                    try {
                        FileInputStream fin = new FileInputStream(file);
                        InputStreamReader fReader = new InputStreamReader(fin, "UTF-8");
                        StringBuffer readBuffer = new StringBuffer();
                        // Characters are read one at a time while the reader reports ready; the
                        // whole text must form one JSON object for the parse below.
                        while (fReader.ready()) {
                            char c = (char) fReader.read();
                            readBuffer.append(c);
                        }
                        fReader.close();
                        fin.close();
                        // A parse error jumps to the catch, which skips both forwarding and the
                        // append.
                        JSONObject json = new JSONObject(readBuffer.toString());
                        // 将日志转发给统计
                        Map<String, String> map = writer.jsonToMap(json);
                        if (map != null && map.size() > 0) {
                            writer.sendToWeiboLog(map);
                        }
                        // 将日志保存到本地
                        if (PushConfig.initialized) {
                            File fs = writer.getLogFile();
                            if (fs != null) {
                                // Append mode plus a leading comma keeps the main log in the same
                                // comma-joined format that writeLogToFile produces.
                                FileOutputStream fout = new FileOutputStream(fs, true);
                                lock = fout.getChannel().lock();
                                if (fs.length() > 0) {
                                    fout.write((",").getBytes());
                                    fout.write(readBuffer.toString().getBytes("UTF-8"));
                                } else {
                                    fout.write(readBuffer.toString().getBytes("UTF-8"));
                                }
                                fout.flush();
                                fout.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Only the lock is released here; the streams are closed inside the try
                        // block.
                        if (lock != null) { // 释放文件锁
                            try {
                                lock.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 清空文件
                    writer.clearLogFile();
                }
            }
        }
    }
