package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

/**
 * Content URIs of the values a host app shares with the SDK; the column is the last path segment.
 */
public class Const {

	public static Uri get_URI_APPID(Context context) {
		return Uri.parse("content://" + context.getPackageName() + ".sinapush/config/appid");
	}

	/**
	 * Same authority as the appid URI; the column here is gdid.
	 */
	public static Uri get_URI_GDID(Context context) {
		return Uri.parse("content://" + context.getPackageName() + ".sinapush/config/gdid");
	}
}
