/*
 * Writes one log line to a LogUtil.LogFileWriter's file, opening its stream first if none is open
 * and returning without writing or calling finishWrite when that open fails. The line is the
 * message prefixed by the bracketed time from formatDate and followed by CRLF, encoded as UTF-8
 * and flushed at once; IOExceptions are dropped.
 */
package com.sina.push.utils;

import java.io.IOException;

class LogWriteTask implements Runnable {

	final LogUtil.LogFileWriter writer;
	final String message;

	@Override
	public void run() {
		try {
			if (writer.outputStream == null && !writer.openStream(writer.logFile))
				return;
			if (writer.outputStream != null) {
				String writingMessage = (new StringBuilder()).append("[")
						.append(writer.formatDate("yyyy-MM-dd HH:mm:ss")).append("] ")
						.append(message).append("\r\n").toString();
				writer.outputStream.write(writingMessage.getBytes("UTF-8"));
				writer.outputStream.flush();
			}
			writer.finishWrite();
		} catch (IOException e) {
		}
	}

	LogWriteTask(LogUtil.LogFileWriter fileWriter, String message) {
		this.writer = fileWriter;
		this.message = message;
	}
}
