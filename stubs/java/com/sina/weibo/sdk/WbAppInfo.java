package com.sina.weibo.sdk;

/**
 * Stand-in for the Weibo SDK's old (4.x) API: the installed Weibo app.
 */
public class WbAppInfo {
    private final String packageName;
    private final String authActivityName;

    public WbAppInfo(String packageName, String authActivityName) {
        this.packageName = packageName;
        this.authActivityName = authActivityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAuthActivityName() {
        return authActivityName;
    }

    public boolean isLegal() {
        return packageName != null && !packageName.isEmpty();
    }
}
