/*
 * A dialog with a fixed frame of title, content area and up to two buttons, inflated once in the
 * constructor; every setContentView variant puts the given view into the content container instead
 * of replacing the frame. Title and buttons are shown or hidden inside show() based on whether
 * their text is empty, so they must be set before show to take effect. Buttons report which 0 for
 * left and 1 for right, and without a listener they just dismiss the dialog.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.ScreenUtil;
import com.weibo.cd.base.util.UIHelper;

/**
 * 普通Dailog
 */
public class CommonDialog extends Dialog {

    private TextView titleView;
    private View titleDivider;

    protected FrameLayout container;

    private View buttonBarDivider;
    private View buttonLayout;
    private View buttonDivider;
    private TextView leftButton;
    private TextView rightButton;
    private boolean titleDividerVisible = true;

    /**
     * Fallback click handler for buttons set without a listener; it only dismisses. It is
     * protected, so subclasses can swap it.
     */
    protected DialogInterface.OnClickListener dismissListener = (dialog, which) -> dismissOnClick(dialog, which);

    private static void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Inflated without a parent and installed through super.setContentView, because this
        // class's own setContentView overrides redirect into the container.
        View rootView = getLayoutInflater().inflate(R.layout.dialog_base, null);
        titleView = rootView.findViewById(R.id.dialog_title);
        titleDivider = rootView.findViewById(R.id.dialog_title_divider);
        container = rootView.findViewById(R.id.dialog_container);
        buttonBarDivider = rootView.findViewById(R.id.dialog_button_bar_divider);
        buttonLayout = rootView.findViewById(R.id.dialog_button_layout);
        leftButton = rootView.findViewById(R.id.dialog_left_button);
        rightButton = rootView.findViewById(R.id.dialog_right_button);
        buttonDivider = rootView.findViewById(R.id.dialog_button_divider);
        super.setContentView(rootView);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Inflated against container only to get matching layout params, not attached; addContent
        // attaches it and removes whatever was there.
        View contentView = UIHelper.inflate(getContext(), layoutResId, container, false);
        addContent(contentView);
    }

    @Override
    public void setContentView(@NonNull View view) {
        addContent(view);
    }

    @Override
    public void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
        addContentWithParams(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void show() {
        Context context = getContext();
        // Throwable is caught around the activity checks, so if they throw, the warning is logged
        // and the dialog is shown anyway.
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.logWarn(e);
        }

        // Visibility is computed from the current text right before showing; a title or button
        // text set after show() takes effect only on the next show.
        updateTitleVisibility();
        updateButtonVisibility();
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Fixed at three quarters of the screen width: a 1080-pixel screen gives 810, and the
            // cast drops any fraction.
            lp.width = (int) (0.75f * ScreenUtil.getScreenWidth());
            window.setAttributes(lp);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Only Error is caught and logged; exceptions from super.dismiss still propagate.
            super.dismiss();
        } catch (Error e) {
            Logger.logWarn(e);
        }
    }

    /**
     * 展示dialog
     */
    public boolean showWithSystemWindow() {
        // Returns DialogUtil.show's result, which is true when showing did not throw.
        return DialogUtil.show(this);
    }

    private void addContentWithParams(View contentView, ViewGroup.LayoutParams layoutParams) {
        // Content is exclusive: each call removes the container's previous children.
        container.removeAllViews();
        container.addView(contentView, layoutParams);
    }

    private void addContent(View contentView) {
        addContentWithParams(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updateTitleVisibility() {
        // The title divider follows the stored titleDividerVisible flag only when a title is
        // shown; with an empty title both are hidden without changing the flag.
        if (!TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(View.VISIBLE);
            setTitleDividerVisible(titleDividerVisible);
        } else {
            titleView.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
        }
    }

    private void updateButtonVisibility() {
        if (TextUtils.isEmpty(leftButton.getText())) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(rightButton.getText())) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }

        // Read back from the views just updated; e.g. with only right text, left is false and
        // right true, so the bar and its top divider show while the divider between buttons stays
        // hidden.
        boolean leftVisibility = leftButton.getVisibility() == View.VISIBLE;
        boolean rightVisibility = rightButton.getVisibility() == View.VISIBLE;

        if (!leftVisibility && !rightVisibility) {
            buttonBarDivider.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonBarDivider.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        }

        if (leftVisibility && rightVisibility) {
            buttonDivider.setVisibility(View.VISIBLE);
        } else {
            buttonDivider.setVisibility(View.GONE);
        }
    }

    public void setLeftButton(int textId, DialogInterface.OnClickListener clickListener) {
        setLeftButton(getContext().getString(textId), clickListener);
    }

    public void setLeftButton(CharSequence textId, DialogInterface.OnClickListener clickListener) {
        leftButton.setText(textId);
        leftButton.setOnClickListener(v -> handleLeftClick(clickListener, v));
    }

    private void handleLeftClick(DialogInterface.OnClickListener clickListener, View v) {
        if (clickListener != null) {
            // The left button always reports which 0, whether to the caller's listener or to
            // dismissListener.
            clickListener.onClick(this, 0);
        } else {
            dismissListener.onClick(this, 0);
        }
    }

    public void setRightButton(int textId, DialogInterface.OnClickListener clickListener) {
        setRightButton(getContext().getString(textId), clickListener);
    }

    public void setRightButton(CharSequence text, DialogInterface.OnClickListener clickListener) {
        rightButton.setText(text);
        rightButton.setOnClickListener(v -> handleRightClick(clickListener, v));
    }

    private void handleRightClick(DialogInterface.OnClickListener clickListener, View v) {
        if (clickListener != null) {
            // The right button always reports which 1.
            clickListener.onClick(this, 1);
        } else {
            dismissListener.onClick(this, 1);
        }
    }

    public void setTitleDividerVisible(boolean visible) {
        // Stored so updateTitleVisibility can reapply it on show; passing true here shows the
        // divider even while the title is empty, until show hides it again.
        titleDividerVisible = visible;
        titleDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public TextView getRightButton() {
        return rightButton;
    }
}
