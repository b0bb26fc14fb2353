/*
 * Formats the current time, past dates and durations as display strings. Each fixed pattern has
 * one SimpleDateFormat, created on first use with the China locale and kept in a static field.
 * formatRelative picks a style by comparing a date against cached start-of-today and start-of-year
 * times, which are recomputed once they go stale.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.weibo.cd.base.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Only the seven listed patterns are recognised; any other string gets Date.toString of the
     * current time rather than being used as a pattern.
     */
    public static String formatByPattern(String pattern) {
        String ret = "";
        switch (pattern) {
            case "yyyy-MM-dd HH:mm:ss":
                ret = getFullDateFormat().format(new Date());
                break;
            case "yyyy-MM-dd_HH:mm:ss:SSS":
                ret = getMillisDateFormat().format(new Date());
                break;
            case "yyyy-MM-dd":
                ret = getDateOnlyFormat().format(new Date());
                break;
            case "yyyy-MM-dd HH:mm":
                ret = getMinuteFormat().format(new Date());
                break;
            case "MM-dd HH:mm":
                ret = getMonthDayMinuteFormat().format(new Date());
                break;
            case "MM-dd":
                ret = getMonthDayFormat().format(new Date());
                break;
            case "HH:mm":
                ret = getTimeFormat().format(new Date());
                break;
            default:
                ret = new Date().toString();
                break;
        }
        return ret;
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form; null or empty input gives an empty string, and text
     * that fails to parse is treated as the current time.
     */
    public static String formatRelative(Context context, String dateStr) {
        Date date = parseDate(dateStr);
        if (date != null) {
            return formatRelative(context, date);
        }
        return "";
    }

    /**
     * Cascade from oldest to newest: before this year shows full date and minute, before yesterday
     * shows month, day and minute, yesterday shows the yesterday label and time, today but over an
     * hour ago shows the time only, then a minute count, then the moment label.
     */
    public static String formatRelative(Context context, Date date) {
        if (date == null) {
            return "";
        }
        long yearStartMillis = getYearStartMillis();
        long todayStartMillis = getTodayStartMillis();
        long yesterdayStartMillis = getYesterdayStartMillis();

        long millis = date.getTime();
        long diff = new Date().getTime() - millis;

        String relativeStr;
        int diffMins;
        if (millis < yearStartMillis) {
            relativeStr = getMinuteFormat().format(date);
        } else if (millis < yesterdayStartMillis) {
            relativeStr = getMonthDayMinuteFormat().format(date);
        } else if (millis < todayStartMillis) {
            relativeStr = context.getString(R.string.yesterday) + " " + getTimeFormat().format(date);
        } else if (diff > 3600000L) {
            relativeStr = getTimeFormat().format(date);
        } else if (diff > 60000L) {
            // Whole minutes, truncated: 150000 ms gives 2 with the plural label, while 61000 to
            // 119999 ms gives 1 and falls to the moment label.
            diffMins = (int) (diff / 60000L);
            if (diffMins > 1) {
                relativeStr = String.format(Locale.CHINA, "%d%s", diffMins, context.getString(R.string.minute_label_plural));
            } else {
                relativeStr = context.getString(R.string.moment);
            }
        } else {
            // Under a minute old, and dates later than now (a negative diff) that fall on or after
            // today's start, read as the moment label.
            relativeStr = context.getString(R.string.moment);
        }
        return relativeStr;
    }

    /**
     * A cached start time is stale when unset (zero), at least a day old, or in the future, as
     * after midnight passes or the clock moves back.
     */
    private static boolean isOutdated(long timeInMillis) {
        long now = System.currentTimeMillis();
        return timeInMillis == 0 || timeInMillis <= now - 86400000L || timeInMillis >= now;
    }

    /**
     * Midnight at the start of the current day in the default time zone, recomputed only when
     * stale.
     */
    private static long getTodayStartMillis() {
        if (isOutdated(todayStartMillis)) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.MILLISECOND, 0);
            todayStartMillis = now.getTimeInMillis();
        }
        return todayStartMillis;
    }

    private static long getYesterdayStartMillis() {
        // Subtracts exactly 86400000 ms, one 24-hour day, from today's start.
        return getTodayStartMillis() - 86400000L;
    }

    /**
     * Midnight on the first day of the current year; recomputed when unset or when the cached
     * start of today is stale.
     */
    private static long getYearStartMillis() {
        if (yearStartMillis == 0 || isOutdated(todayStartMillis)) {
            Calendar now = Calendar.getInstance();
            now.set(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.MILLISECOND, 0);
            yearStartMillis = now.getTimeInMillis();
        }
        return yearStartMillis;
    }

    private static Date parseDate(String str) {
        Date ret = null;
        if (!TextUtils.isEmpty(str)) {
            try {
                ret = getFullDateFormat().parse(str);
            } catch (Exception e) {
                ret = new Date();
            }
        }
        return ret;
    }

    private static SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        }
        return fullDateFormat;
    }

    private static SimpleDateFormat getMillisDateFormat() {
        if (millisDateFormat == null) {
            millisDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS", Locale.CHINA);
        }
        return millisDateFormat;
    }

    private static SimpleDateFormat getMinuteFormat() {
        if (minuteFormat == null) {
            minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        }
        return minuteFormat;
    }

    private static SimpleDateFormat getDateOnlyFormat() {
        if (dateOnlyFormat == null) {
            dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        return dateOnlyFormat;
    }

    private static SimpleDateFormat getMonthDayMinuteFormat() {
        if (monthDayMinuteFormat == null) {
            monthDayMinuteFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        }
        return monthDayMinuteFormat;
    }

    private static SimpleDateFormat getMonthDayFormat() {
        if (monthDayFormat == null) {
            monthDayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
        }
        return monthDayFormat;
    }

    private static SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        }
        return timeFormat;
    }

    /**
     * Renders mm:ss from milliseconds, dropping any part under a second and padding each field to
     * two digits: 125000 gives "02:05", and 3725000 gives "62:05" since minutes are not folded
     * into hours.
     */
    public static String formatDuration(int durationMillis) {
        int durationInSeconds = durationMillis / 1000;
        long minutes = durationInSeconds / 60;
        long seconds = durationInSeconds % 60;

        StringBuilder durationBuilder = new StringBuilder();
        if (minutes < 10) {
            durationBuilder.append("0");
            durationBuilder.append(minutes);
            durationBuilder.append(":");
        } else {
            durationBuilder.append(minutes);
            durationBuilder.append(":");
        }
        if (seconds < 10) {
            durationBuilder.append("0");
            durationBuilder.append(seconds);
        } else {
            durationBuilder.append(seconds);
        }
        return durationBuilder.toString();
    }

    /**
     * Formatters are created on first use and then shared by every call.
     */
    private static SimpleDateFormat fullDateFormat;
    private static SimpleDateFormat millisDateFormat;
    private static SimpleDateFormat minuteFormat;
    private static SimpleDateFormat dateOnlyFormat;
    private static SimpleDateFormat monthDayMinuteFormat;
    private static SimpleDateFormat monthDayFormat;
    private static SimpleDateFormat timeFormat;
    /**
     * Cached boundaries in epoch milliseconds; zero means not yet computed.
     */
    private static long todayStartMillis = 0;
    private static long yearStartMillis = 0;
}
