package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for florent37's ViewAnimator (not served), with the members the app calls: a chain of
 * animation steps over views, each step run after the one before, built on the platform's
 * property animators.
 */
public class ViewAnimator {
    private final List<AnimationBuilder> steps = new ArrayList<>();
    /**
     * One listener pair serves the whole chain: a later onStop replaces an earlier one and fires
     * only after the last step, whereas the library calls each step's own listeners as that step
     * ends.
     */
    AnimationListener.Start startListener;
    AnimationListener.Stop stopListener;
    private AnimatorSet animatorSet;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addAnimationBuilder(views);
    }

    AnimationBuilder addAnimationBuilder(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        steps.add(builder);
        return builder;
    }

    public ViewAnimator start() {
        List<Animator> sequence = new ArrayList<>();
        for (AnimationBuilder step : steps) {
            sequence.add(step.createAnimatorSet());
        }
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(sequence);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
            }
        });
        animatorSet.start();
        return this;
    }

    public void cancel() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }
}
