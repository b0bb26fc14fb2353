package com.weibo.cd.base.util;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Returns 0 when the text is not an integer.
     */
    public static int parseInt(String text) {
        return parseIntOrDefault(text, 0);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
