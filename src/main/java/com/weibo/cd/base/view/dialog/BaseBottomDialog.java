/*
 * Base for bottom-anchored dialogs that slide up and fade in when shown, and slide down and fade
 * out before they really close. Subclasses supply the content view through createView, which
 * onCreate later installs. Both dismiss and dismissAnimated go through the dismiss animation. Its
 * end posts the real Dialog dismissal and then the optional listener. The dismissing flag keeps a
 * second call from restarting a running animation.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.ScreenUtil;

public abstract class BaseBottomDialog extends Dialog {

    protected View contentView;
    protected int animDuration = 200;
    protected boolean dismissing = false;

    public BaseBottomDialog(Context context) {
        super(context, R.style.Dialog_BottomSheet_NoAnimation);
        // createView runs inside this constructor, before any subclass constructor body or field
        // initializer, so it cannot rely on subclass fields.
        contentView = createView(context);
    }

    protected abstract View createView(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // When the host activity is finishing, show returns without showing anything.
        if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
            return;
        }
        super.show();
        // Window attributes are adjusted after super.show so the window exists. The width spans
        // the full screen and the gravity pins the dialog to bottom center.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ScreenUtil.getScreenWidth();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            window.setAttributes(params);
        }
        startShowAnimation();
    }

    @Override
    public void dismiss() {
        dismissAnimated(null);
    }

    public void dismissAnimated(OnAnimateDismiss listener) {
        // Calls are ignored only while the animation runs, because the flag is set in
        // onAnimationStart and cleared in onAnimationEnd.
        if (dismissing) {
            return;
        }
        startDismissAnimation(listener);
    }

    private void startShowAnimation() {
        if (contentView == null) {
            return;
        }
        // Y moves from one full own height below (1 relative to self) to the resting place,
        // combined with a fade from 0 to 1.
        TranslateAnimation upAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(upAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(animDuration);
        animSet.setFillAfter(true);
        contentView.startAnimation(animSet);
    }

    private void startDismissAnimation(OnAnimateDismiss listener) {
        if (contentView == null) {
            return;
        }
        TranslateAnimation downAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(downAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(animDuration);
        // fillAfter keeps the view at its hidden end state until the window is removed.
        animSet.setFillAfter(true);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dismissing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissing = false;
                // Posting defers the real dismissal until after this animation callback has
                // returned.
                contentView.post(() -> runDismiss(listener));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(animSet);
    }

    private void runDismiss(OnAnimateDismiss listener) {
        // The explicit super.dismiss bypasses the overridden dismiss, which would start another
        // animation. If that call throws, the exception is swallowed and the listener is not
        // called.
        try {
            BaseBottomDialog.super.dismiss();
            if (listener != null) {
                listener.onAnimateDismiss();
            }
        } catch (Exception ignore) {
        }
    }

    public interface OnAnimateDismiss {
        void onAnimateDismiss();
    }
}
