/*
 * Parses strings to int or long, returning a default (0 for the short forms) instead of throwing.
 */
package com.weibo.lib.media.util;

import android.text.TextUtils;

public class NumberUtil {


    public static int toInt(String src) {
        return toIntOrDefault(src, 0);
    }

    public static int toIntOrDefault(String src, int defaultValue) {
        // TextUtils.isEmpty covers both null and "".
        if (TextUtils.isEmpty(src)) {
            return defaultValue;
        }
        try {
            // Text with spaces or beyond int range, e.g. "2147483648", throws
            // NumberFormatException and yields the default.
            return Integer.parseInt(src);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static long toLong(String src) {
        return toLongOrDefault(src, 0L);
    }

    /**
     * This catches every Exception, not just NumberFormatException as toIntOrDefault does, and
     * returns the default.
     */
    public static long toLongOrDefault(String src, long defaultValue) {
        if (TextUtils.isEmpty(src)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(src);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
