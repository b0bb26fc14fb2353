/*
 * Alert-style dialog shell that inflates a fixed layout with a title, a content container and up
 * to two buttons. Every setContentView overload is redirected into that container, so the frame
 * stays. Texts are stored in their views. At show time, empty title or button views are hidden,
 * the button bar is hidden when neither button has text, and the divider appears only when both
 * do. The window width is then set to three quarters of the screen. Button clicks pass index 0
 * (left) or 1 (right) to the given listener, or fall back to defaultClickListener.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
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

public class BaseDialog extends Dialog {

    protected FrameLayout container;

    private TextView titleView;
    private View buttonLayout;
    private TextView leftButton;
    private TextView rightButton;
    private View buttonDivider;
    private boolean autoDismiss;

    /**
     * Used for a button whose listener is null; by default it only dismisses the dialog.
     * Subclasses may replace it.
     */
    protected OnClickListener defaultClickListener = (dialog, which) -> dismissOnClick(dialog, which);

    private static void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public BaseDialog(Context context, @StyleRes int theme) {
        super(context, theme);

        View content = UIHelper.inflate(context, R.layout.dialog_base);
        titleView = content.findViewById(R.id.dialog_title);
        container = content.findViewById(R.id.dialog_container);

        buttonLayout = content.findViewById(R.id.dialog_button_layout);
        leftButton = content.findViewById(R.id.dialog_left_button);
        rightButton = content.findViewById(R.id.dialog_right_button);
        buttonDivider = content.findViewById(R.id.dialog_button_divider);

        // The super call installs the frame itself, since the overrides below would instead place
        // the view inside container.
        super.setContentView(content);
    }

    @Override
    public void setContentView(int layoutResID) {
        View content = UIHelper.inflate(getContext(), layoutResID, container, false);
        setDialogContent(content);
    }

    @Override
    public void setContentView(@NonNull View view) {
        setDialogContent(view);
    }

    @Override
    public void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
        setContent(view, params);
    }

    private void setDialogContent(View content) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContent(content, params);
    }

    private void setContent(View content, ViewGroup.LayoutParams params) {
        // Each call clears container first, so only the latest content remains.
        container.removeAllViews();
        container.addView(content, params);
    }

    @Override
    public void setTitle(int titleId) {
        String title = getContext().getResources().getString(titleId);
        setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void show() {
        Context context = getContext();
        try {
            // A finishing or destroyed activity makes show return early. If this check throws, the
            // throwable is logged and showing proceeds.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        }

        // Visibility is derived from the texts present now. A text changed after show is not
        // re-evaluated until the next show.
        updateTitleVisibility();
        updateButtonsVisibility();

        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 75% of screen width, truncated to int. For example, 1080 px gives 810.
            params.width = (int) ((float) ScreenUtil.getScreenWidth() * 0.75f);
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        // Only Error subclasses are caught and logged; exceptions from super.dismiss still
        // propagate.
        try {
            super.dismiss();
        } catch (Error e) {
            Logger.error(e);
        }
    }

    public boolean isDialogValid() {
        return DialogUtil.isValid(this);
    }

    private void updateTitleVisibility() {
        if (!TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void updateButtonsVisibility() {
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

        // Example: left text set and right empty gives a visible bar with the divider gone.
        boolean leftShown = leftButton.getVisibility() == View.VISIBLE;
        boolean rightShown = rightButton.getVisibility() == View.VISIBLE;
        if (!leftShown && !rightShown) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        if (leftShown && rightShown) {
            buttonDivider.setVisibility(View.VISIBLE);
        } else {
            buttonDivider.setVisibility(View.GONE);
        }
    }

    public void setLeftButton(int textId, OnClickListener clickListener) {
        String text = getContext().getString(textId);
        setLeftButton(text, clickListener);
    }

    public void setLeftButton(CharSequence text, OnClickListener clickListener) {
        leftButton.setText(text);
        leftButton.setOnClickListener((v) -> onLeftButtonClick(clickListener, v));
    }

    private void onLeftButtonClick(DialogInterface.OnClickListener clickListener, View v) {
        if (clickListener != null) {
            // With a listener, autoDismiss decides whether the dialog closes afterwards. Without
            // one, the default listener runs, and its default form dismisses whatever autoDismiss
            // says.
            clickListener.onClick(this, 0);
            if (autoDismiss) {
                dismiss();
            }
        } else {
            defaultClickListener.onClick(this, 0);
        }
    }

    public void setRightButton(int textId, DialogInterface.OnClickListener clickListener) {
        String text = getContext().getString(textId);
        setRightButton(text, clickListener);
    }

    public void setRightButton(CharSequence text, DialogInterface.OnClickListener clickListener) {
        rightButton.setText(text);
        rightButton.setOnClickListener((v) -> onRightButtonClick(clickListener, v));
    }

    /**
     * Mirrors the left button handling, but reports index 1.
     */
    private void onRightButtonClick(DialogInterface.OnClickListener clickListener, View v) {
        if (clickListener != null) {
            clickListener.onClick(this, 1);
            if (autoDismiss) {
                dismiss();
            }
        } else {
            defaultClickListener.onClick(this, 1);
        }
    }

    public TextView getRightButton() {
        return rightButton;
    }

    /**
     * With auto dismiss on, a button with its own listener also dismisses the dialog after it.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void showDialog() {
        show();
    }
}
