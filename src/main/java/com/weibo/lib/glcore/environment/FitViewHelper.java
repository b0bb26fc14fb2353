package com.weibo.lib.glcore.environment;

import android.view.View;

/**
 * Works out the measured size of a view that shows content of a given aspect ratio.
 */
public class FitViewHelper {

    public enum ScaleType {
        /** Fill the view's width; the height follows the aspect ratio. */
        FIT_WIDTH,
        /** Fill the view's height; the width follows the aspect ratio. */
        FIT_HEIGHT,
        /** Largest size inside the view that keeps the aspect ratio. */
        CENTER_INSIDE,
        /** Smallest size covering the view that keeps the aspect ratio (overflows one side). */
        CENTER_CROP
    }

    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    /** Content width / height; 0 while unknown. */
    private float aspectRatio;
    private int measuredWidth;
    private int measuredHeight;

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Returns whether the ratio changed.
     */
    public boolean setAspectRatio(float aspectRatio) {
        // Exact float comparison: an equal ratio returns false and triggers no relayout.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            return true;
        }
        return false;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void calculate(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used; the spec modes are ignored.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // An unknown ratio or a zero size falls back to the spec sizes, which also avoids dividing
        // by zero.
        if (aspectRatio <= 0 || width == 0 || height == 0) {
            measuredWidth = width;
            measuredHeight = height;
            return;
        }
        // Example: 16:9 content (1.78) in a 1080x1920 view (0.5625) counts as wider.
        boolean contentWider = aspectRatio > (float) width / height;
        switch (scaleType) {
            case FIT_WIDTH:
                measuredWidth = width;
                measuredHeight = Math.round(width / aspectRatio);
                break;
            case FIT_HEIGHT:
                measuredHeight = height;
                measuredWidth = Math.round(height * aspectRatio);
                break;
            case CENTER_CROP:
                // In that example the height fills 1920 and the width becomes round(1920 x 1.7778)
                // = 3413, larger than the view.
                if (contentWider) {
                    measuredHeight = height;
                    measuredWidth = Math.round(height * aspectRatio);
                } else {
                    measuredWidth = width;
                    measuredHeight = Math.round(width / aspectRatio);
                }
                break;
            // Covers CENTER_INSIDE. The same example gives 1080 x round(1080 / 1.7778) = 1080 x
            // 608.
            default:
                if (contentWider) {
                    measuredWidth = width;
                    measuredHeight = Math.round(width / aspectRatio);
                } else {
                    measuredHeight = height;
                    measuredWidth = Math.round(height * aspectRatio);
                }
                break;
        }
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}
