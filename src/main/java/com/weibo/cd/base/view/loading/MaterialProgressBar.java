/*
 * Shows a white CircularProgressDrawable and starts or stops its animation to match whether the
 * view is attached and shown. Attach and visibility changes go through update, and detaching
 * always stops the drawable.
 */
package com.weibo.cd.base.view.loading;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate material spinner (the support library's CircularProgressDrawable) that turns
 * while the view is shown and attached.
 */
public class MaterialProgressBar extends AppCompatImageView {

    private final CircularProgressDrawable drawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new CircularProgressDrawable(context);
        drawable.setStyle(CircularProgressDrawable.DEFAULT);
        drawable.setColorSchemeColors(Color.WHITE);
        setImageDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-checks on attach, so a spinner that was made visible while detached starts once it is
        // attached.
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        drawable.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged can be called during construction, before drawable is assigned,
        // hence the null check.
        if (drawable != null) {
            update();
        }
    }

    private void update() {
        // isShown is true only when this view and all its ancestors are visible.
        if (isAttachedToWindow() && isShown()) {
            drawable.start();
        } else {
            drawable.stop();
        }
    }
}
