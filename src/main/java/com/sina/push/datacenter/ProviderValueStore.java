/*
 * Reads and writes single string values through the app's ContentResolver, one URI per value. A
 * read returns the first column of the first row, and a write stores the value under a column
 * named by the URI's second path segment.
 */
package com.sina.push.datacenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class ProviderValueStore {
	private ContentResolver resolver;

	public ProviderValueStore(Context context) {
		this.resolver = context.getContentResolver();
	}

	/**
	 * Returns "" when the cursor is null or empty or the query throws; the cursor is closed in
	 * finally on every path.
	 */
	public String getProviderValue(Uri uri) {
		String value = "";
		Cursor cursor = null;
		try {
			cursor = this.resolver.query(uri, null, null, null, null);
			if ((cursor != null) && (cursor.moveToNext())) {
				value = cursor.getString(0);
			}
		} catch (Throwable e) {
			LogUtil.error("getProviderValue: " + uri + ", excep:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.verbose("getProviderValue:[" + uri + "," + value + "]");
		return value;
	}

	public void setProviderValue(Uri uri, String value) {
		LogUtil.verbose("setProviderValue:[" + uri + "," + value + "]");
		// Empty values are skipped, so a stored value cannot be cleared through this method.
		if ((TextUtils.isEmpty(value)) || (uri == null))
			return;
		try {
			// For path "/config/appid" the split gives ["", "config", "appid"], so the column is
			// "appid"; a path with fewer segments throws and is only logged.
			String[] path = uri.getPath().split("/");
			ContentValues values = new ContentValues();
			values.put(path[2], value);
			this.resolver.update(uri, values, null, null);
		} catch (Exception e) {
			LogUtil.error("setProviderValue: " + uri + ", excep:" + e.getMessage());
		}
	}
}
