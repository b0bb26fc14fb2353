package com.weibo.cd.base.util;

/**
 * dp and sp to pixels, in the names its callers use (DensityUtils does the work).
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    public static int dp2px(float dp) {
        // Rounding to whole pixels is whatever DensityUtils does; these methods only forward.
        return DensityUtils.dpToPx(dp);
    }

    public static int dpToPx(float dp) {
        return DensityUtils.dpToPx(dp);
    }

    public static int sp2px(float sp) {
        return DensityUtils.spToPx(sp);
    }
}
