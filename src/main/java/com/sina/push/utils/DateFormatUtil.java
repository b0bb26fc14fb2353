/*
 * Formats dates by pattern, keeping one per-thread formatter holder per pattern string in a static
 * map so each thread builds a pattern's SimpleDateFormat once. getFormatter checks the map, then
 * checks again under formatLock before inserting, so two racing threads do not both insert a
 * holder for one pattern. format returns an empty string when anything is thrown.
 */
package com.sina.push.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateFormatUtil {
	private static final Object formatLock = new Object();
	private static Map<String, ThreadLocal<SimpleDateFormat>> cache = new HashMap<String, ThreadLocal<SimpleDateFormat>>();

	public DateFormatUtil() {

	}

	private static SimpleDateFormat getFormatter(String pattern) {
		ThreadLocal<SimpleDateFormat> holder = cache.get(pattern);
		if (holder == null) {
			synchronized (formatLock) {
				holder = cache.get(pattern);
				if (holder == null) {
					LogUtil.info((new StringBuilder())
							.append("put new sdf of pattern ").append(pattern)
							.append(" to map").toString());
					cache.put(pattern, new DateFormatThreadLocal(pattern));
					holder = cache.get(pattern);
				}
			}
		}
		return holder.get();
	}

	public static String format(Date date, String formatter) {
		String result;
		try {
			result = getFormatter(formatter).format(date);
		} catch (Throwable ex) {
			ex.printStackTrace();
			result = "";
		}
		return result;
	}

}
