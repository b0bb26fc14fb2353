package com.weibo.xvideo.content.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

/**
 * Horizontal progress bar that moves to a new progress over a given time (the publish banner).
 */
class AnimatedProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal) : ProgressBar(context, attrs, defStyleAttr) {

    private var animator: ObjectAnimator? = null

    init {
        // Progress is a percentage, so animateTo targets run 0..100.
        max = 100
    }

    /**
     * Animates from the current progress to [progress] in [duration] ms, replacing a running
     * animation.
     */
    fun animateTo(progress: Int, duration: Long) {
        // Cancelling first keeps two animators from writing progress at once.
        stopAnimation()
        // The property is found by the name "progress", so it goes through setProgress, and the
        // animation starts from the shown value.
        animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /** Stops a running animation where it is. */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }
}
