/*
 * Static logging front end. Each call logs to logcat at its level under the current tag, and while
 * a LogFileWriter is installed it also queues the same line, prefixed with level and tag, onto a
 * single background thread as a LogWriteTask. setLogFile swaps the writer. The tag set by initTag
 * applies to lines logged after that call.
 */
package com.sina.push.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's log: every line goes to logcat under a tag that carries the appid, and also to a log
 * file while one is set (the server turns file logging on with control packet type 1).
 */
public class LogUtil {

	private static String tag = "SinaPush";

	/**
	 * Volatile so that a writer set on one thread is seen by loggers on others; write copies it
	 * into a local once, so a swap during the call cannot turn it null between the check and the
	 * use.
	 */
	private static volatile LogFileWriter fileWriter;

	/**
	 * One thread, so file lines keep their order.
	 */
	private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

	public static void initTag(String appid) {
		tag = "SinaPush_" + appid;
	}

	/**
	 * A null file stops file logging.
	 */
	public static void setLogFile(File file) {
		LogFileWriter old = fileWriter;
		fileWriter = file == null ? null : new LogFileWriter(file);
		if (old != null) {
			old.close();
		}
	}

	public static void verbose(String msg) {
		// String.valueOf turns a null message into the text null before it reaches Log.
		Log.v(tag, String.valueOf(msg));
		write("V", msg);
	}

	public static void debug(String msg) {
		Log.d(tag, String.valueOf(msg));
		write("D", msg);
	}

	public static void info(String msg) {
		Log.i(tag, String.valueOf(msg));
		write("I", msg);
	}

	public static void info(String msg, Throwable t) {
		Log.i(tag, String.valueOf(msg), t);
		write("I", msg + " " + parseException(t));
	}

	public static void warning(String msg) {
		Log.w(tag, String.valueOf(msg));
		write("W", msg);
	}

	public static void error(String msg) {
		Log.e(tag, String.valueOf(msg));
		write("E", msg);
	}

	public static void error(String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
		write("E", msg + " " + parseException(t));
	}

	/**
	 * A null throwable gives an empty string, so the two-argument info and error then write the
	 * message followed by one space.
	 */
	public static String parseException(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private static void write(String level, String msg) {
		LogFileWriter writer = fileWriter;
		if (writer != null) {
			writeExecutor.execute(new LogWriteTask(writer, level + "/" + tag + ": " + msg));
		}
	}

	/**
	 * Appends lines to one file; the file is started afresh once it passes 1 MB.
	 */
	static class LogFileWriter {
		private static final long MAX_SIZE = 1024 * 1024;

		OutputStream outputStream;

		final File logFile;

		LogFileWriter(File logFile) {
			this.logFile = logFile;
		}

		/**
		 * Creates missing parent directories and opens the given file for appending; on failure
		 * the stream is left null and false is returned.
		 */
		boolean openStream(File file) {
			try {
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				outputStream = new FileOutputStream(file, true);
				return true;
			} catch (IOException e) {
				outputStream = null;
				return false;
			}
		}

		String formatDate(String pattern) {
			return DateFormatUtil.format(new Date(), pattern);
		}

		void finishWrite() {
			// Once the file is over 1,048,576 bytes, the stream is closed before the file is
			// deleted, so the next openStream begins a new empty file.
			if (logFile.length() > MAX_SIZE) {
				close();
				logFile.delete();
			}
		}

		/**
		 * Can be called repeatedly: the stream is set to null after closing, and an IOException
		 * from close is ignored.
		 */
		void close() {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				outputStream = null;
			}
		}
	}
}
