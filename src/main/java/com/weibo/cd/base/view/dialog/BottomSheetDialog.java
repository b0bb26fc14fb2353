/*
 * Base for dialogs that slide up from the bottom of the screen: a subclass builds the content
 * view, the window is stretched across the width and pinned to the bottom, and show and dismiss
 * run enter and exit animations on that view. Dismissal is deferred: dismiss only starts the exit
 * animation, and the real Dialog.dismiss runs after it ends, posted to the content view, while the
 * animating flag drops repeat dismiss calls meanwhile.
 */
package com.weibo.cd.base.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.weibo.cd.base.R;
import com.weibo.cd.base.util.ScreenUtil;

public abstract class BottomSheetDialog extends Dialog {

	protected View contentView;
    protected boolean animating = false;
    /**
     * Duration in milliseconds shared by the enter and exit animations.
     */
    protected int animDuration = 200;

	public BottomSheetDialog(Context context) {
		super(context, R.style.Dialog_BottomSheet_NoAnimation);

		// Called from this constructor, so a subclass's createContentView runs before the
		// subclass's own field initializers; any field it assigns must have no initializer, or the
		// assignment would be overwritten afterwards.
		contentView = createContentView(context);
	}

	protected abstract View createContentView(Context context);

	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(contentView);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
			return;
		}
		super.show();
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// Applied after super.show(); the sheet takes the width from ScreenUtil, wraps its
			// content height and sits centred on the bottom edge.
			lp.width = ScreenUtil.getScreenWidth();
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			window.setAttributes(lp);
		}

		startShowAnimation();
	}


    @Override
    public void dismiss() {
        // While the exit animation runs, further dismiss calls are dropped, so the deferred
        // Dialog.dismiss is posted once.
        if (animating) return;
        startDismissAnimation();
    }

    /**
     * 显示动画
     */
	private void startShowAnimation() {
		if (contentView == null) return;

		// Slides from one full own height below its place up into it while fading in; fill-after
		// keeps the final frame once the animation ends.
		Animation translateAnimation = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        Animation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(animDuration);
		animationSet.setFillAfter(true);
		contentView.startAnimation(animationSet);
	}

    /**
     * 关闭动画
     */
	private void startDismissAnimation() {
		if (contentView == null) return;

		Animation translateAnimation = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1);
        Animation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
        AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(animDuration);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				// Posted rather than called directly, so Dialog.dismiss runs after this animation
				// callback has returned; any exception it throws is swallowed in dismissSuper.
				contentView.post(() -> dismissSuper());
			}

            private void dismissSuper() {
                try {
                    // The qualified super call reaches Dialog.dismiss and bypasses this class's
                    // animated override, which would otherwise start the exit animation again.
                    BottomSheetDialog.super.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		contentView.startAnimation(animationSet);
    }
	
}
