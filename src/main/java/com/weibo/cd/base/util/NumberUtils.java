package com.weibo.cd.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * Protected so that NumberUtil can extend this class under its other name.
     */
    protected NumberUtils() {
    }

    /**
     * Returns 0 when the text is not an integer.
     */
    public static int parseInt(String text) {
        return parseIntOrDefault(text, 0);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Trims first, so " 42 " gives 42. Null text, non-numbers and values out of int range,
            // such as "2147483648", all fall to the default through the catch.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String text, int defaultValue) {
        return parseIntOrDefault(text, defaultValue);
    }

    /**
     * Returns 0 when the text is not a number.
     */
    public static long parseLong(String text) {
        return parseLong(text, 0L);
    }

    public static long parseLong(String text, long defaultValue) {
        try {
            // Same rules as parseIntOrDefault: trimmed, and null or out-of-range text gives the
            // default.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static float roundFloat(float value, int scale) {
        // Float.toString gives the shortest decimal for the float, not its exact binary value. So
        // 1.005f rounds to 1.01, where its exact value 1.00499999… would round to 1.0. NaN and
        // infinity throw NumberFormatException.
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    public static float round(float value, int scale) {
        return roundFloat(value, scale);
    }

    /**
     * The value rounded half up, with exactly that many decimals, e.g. 1.25f, 1 gives "1.3".
     */
    public static String formatDecimal(float value, int scale) {
        // toPlainString never uses exponent notation, and trailing zeros are kept to the scale,
        // e.g. 2f with 2 gives "2.00".
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String format(float value, int scale) {
        return formatDecimal(value, scale);
    }
}
