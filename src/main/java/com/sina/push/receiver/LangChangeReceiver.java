package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtil;

/**
 * Keeps the language the SDK reports up to date when the configuration changes.
 */
public class LangChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stores the current locale so later reports use the new language.
		PreferenceUtil.getInstance(context).setLang(PushUtil.getLocale(context));
	}
}
