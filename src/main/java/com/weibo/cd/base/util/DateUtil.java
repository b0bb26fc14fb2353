package com.weibo.cd.base.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date helper under the other name its callers use.
 */
public class DateUtil extends DateUtils {

    /**
     * A new formatter of date and time ("yyyy-MM-dd HH:mm:ss") for each caller.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }
}
