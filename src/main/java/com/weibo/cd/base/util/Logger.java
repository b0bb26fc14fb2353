package com.weibo.cd.base.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log helper: a tag may be any object (its simple class name is used), a message any object (a
 * throwable is logged with its stack trace).
 */
public final class Logger {

    private static final String DEFAULT_TAG = "Logger";

    private Logger() {
    }

    public static void d(Object tag, Object msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void w(Object tag, Object msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(Object tag, Object msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(Object tag, Object msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void logInfo(Object tag, Object msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void logWarn(Object msg) {
        log(Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void logWarn(Object tag, Object msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void logError(Object msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void logError(Object tag, Object msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void logError(Object tag, Object msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void logException(Throwable tr) {
        log(Log.ERROR, DEFAULT_TAG, tr, null);
    }

    public static void logThrowable(Throwable tr) {
        log(Log.ERROR, DEFAULT_TAG, tr, null);
    }

    public static void error(Throwable tr) {
        log(Log.ERROR, DEFAULT_TAG, tr, null);
    }

    /**
     * Appends the throwable with a time stamp to logs/&lt;tag&gt;.log in the app's files folder, on
     * a background thread.
     */
    public static void writeLogInBackground(final Context context, final String tag, final Throwable tr) {
        // Uses a new thread on every call so the caller never waits on file I/O. Calls are not
        // ordered against each other.
        new Thread(() -> {
            File dir = new File(context.getFilesDir(), "logs");
            // If the folder can't be made, the throwable is dropped without a trace.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // Opened in append mode, so each call adds an entry to the tag's file.
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, tag + ".log"), true))) {
                // A new formatter on every call, because SimpleDateFormat must not be shared
                // across threads. Locale.US keeps the digits ASCII on every device.
                writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                tr.printStackTrace(writer);
            } catch (Exception e) {
                // Write failures go only to logcat.
                Log.w(DEFAULT_TAG, e);
            }
        }).start();
    }

    private static void log(int priority, Object tag, Object msg, Throwable tr) {
        // A String tag is used as is and null gives "Logger". Any other object gives its simple
        // class name, e.g. passing an instance of MainActivity gives "MainActivity".
        String tagText = tag instanceof String ? (String) tag
                : tag == null ? DEFAULT_TAG : tag.getClass().getSimpleName();
        // A throwable given as the message becomes the throwable, and its own message becomes the
        // text. When tr is already set, a throwable msg is only printed as text.
        if (msg instanceof Throwable && tr == null) {
            tr = (Throwable) msg;
            msg = tr.getMessage();
        }
        // A null message, or a throwable without a message, prints as "null".
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tagText, text);
    }
}
