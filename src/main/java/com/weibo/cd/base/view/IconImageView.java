/*
 * An image view that paints an extra icon drawable centered on top of its normal image, and keeps
 * its main image drawable's visible flag in step with the view's own visibility. The icon comes
 * from the iivIcon styled attribute when the view is inflated with attributes, or later from
 * either setIcon overload. Each attach, detach, temporary detach and visibility change re-applies
 * that flag to the main drawable. Visibility changes are also passed on to an optional listener.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.weibo.cd.base.R;

public class IconImageView extends AppCompatImageView {

    private Drawable mIcon;

    private OnVisibilityChangeListener mVisibilityChangeListener;

    public IconImageView(Context context) {
        // This constructor skips init, so no attribute icon is read and mIcon stays null until
        // setIcon is called.
        super(context);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconImageView);
        // Null when the attribute is absent, in which case onDraw adds nothing over the image.
        mIcon = array.getDrawable(R.styleable.IconImageView_iivIcon);
        array.recycle();
    }

    public void setIcon(Drawable drawable) {
        mIcon = drawable;
    }

    public void setIcon(@DrawableRes int res) {
        mIcon = getResources().getDrawable(res);
    }

    public void setBackground(@ColorRes int color) {
        setBackgroundColor(getContext().getResources().getColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base image is drawn first so the icon lands on top of it.
        super.onDraw(canvas);
        if (mIcon != null) {
            // Bounds use integer halves of the view and icon sizes: a 101x101 view with a 24x24
            // icon gives center 50 and bounds 38..62 on both axes.
            mIcon.setBounds(getWidth() / 2 - mIcon.getIntrinsicWidth() / 2,
                            getHeight() / 2 - mIcon.getIntrinsicHeight() / 2,
                            getWidth() / 2 + mIcon.getIntrinsicWidth() / 2,
                            getHeight() / 2 + mIcon.getIntrinsicHeight() / 2);
            mIcon.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        maybeOverrideVisibilityHandling();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        maybeOverrideVisibilityHandling();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        maybeOverrideVisibilityHandling();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        maybeOverrideVisibilityHandling();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        maybeOverrideVisibilityHandling();
        // The listener is called after the drawable's visible flag has been refreshed.
        if (mVisibilityChangeListener != null) {
            mVisibilityChangeListener.onVisibilityChanged(changedView, visibility);
        }
    }

    private void maybeOverrideVisibilityHandling() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Only the main image drawable is updated, never mIcon; restart is false, so its
            // animation is not reset when it becomes visible again.
            drawable.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    public void setVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(@NonNull View changedView, int visibility);
    }

}
