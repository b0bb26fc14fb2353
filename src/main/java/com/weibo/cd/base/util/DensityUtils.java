package com.weibo.cd.base.util;

import android.content.Context;

import com.weibo.cd.base.BaseApplication;

public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(float dp) {
        return dpToPx(BaseApplication.instance, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(float px) {
        return (int) (px / BaseApplication.instance.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(float sp) {
        return (int) (sp * BaseApplication.instance.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
