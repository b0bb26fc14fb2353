package com.weibo.cd.base.util;

/**
 * The log helper under the other names its callers use.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void debug(String tag, Object msg) {
        // A throwable passed as msg is logged with its stack trace, as in Logger.
        Logger.d(tag, msg);
    }

    public static void error(String tag, Object msg) {
        Logger.e(tag, msg);
    }
}
