/*
 * Reads the screen size and the system bar heights from the application's resources. The bar
 * heights come from the platform's named dimension resources.
 */
package com.weibo.cd.base.util;

import android.content.res.Resources;

import com.weibo.cd.base.BaseApplication;

public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static int getScreenWidth() {
        return BaseApplication.instance.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return BaseApplication.instance.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return dimen("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return dimen("navigation_bar_height");
    }

    private static int dimen(String name) {
        Resources res = BaseApplication.instance.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and that case gives a height of 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
