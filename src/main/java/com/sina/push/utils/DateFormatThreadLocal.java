/*
 * Gives each thread its own lazily built SimpleDateFormat for one fixed pattern with the China
 * locale, so threads never share a formatter instance.
 */
package com.sina.push.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class DateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {

	final String pattern;

	@Override
	protected SimpleDateFormat initialValue() {
		return createFormat();
	}

	protected SimpleDateFormat createFormat() {
		SimpleDateFormat sdf = null;
		sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		return sdf;
	}

	DateFormatThreadLocal(String pattern) {
		this.pattern = pattern;
	}
}
