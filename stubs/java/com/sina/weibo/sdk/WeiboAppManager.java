package com.sina.weibo.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for the Weibo SDK's old (4.x) API: finds the installed Weibo app by its SSO screen.
 */
public class WeiboAppManager {
    private static final String PACKAGE = "com.sina.weibo";
    private static final String SSO_ACTIVITY = "com.sina.weibo.SSOActivity";

    private final Context context;

    private WeiboAppManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WeiboAppManager getInstance(Context context) {
        return new WeiboAppManager(context);
    }

    /**
     * The Weibo app, or null when it is not installed.
     */
    public WbAppInfo getWbAppInfo() {
        Intent intent = new Intent().setComponent(new ComponentName(PACKAGE, SSO_ACTIVITY));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new WbAppInfo(PACKAGE, SSO_ACTIVITY);
    }
}
