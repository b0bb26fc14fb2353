/*
 * Attaches click handlers that pass only the first click in each 800 ms window. One calls the
 * callback directly, and one calls it after a brief scale pulse.
 */
package com.weibo.xvideo.base.util

import android.annotation.SuppressLint
import android.view.View
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
fun View.onDebouncedClick(onClick: (View) -> Unit) {
    // Clicks at 0, 300 and 900 ms fire at 0 and 900 only.
    ViewClickObservable(this)
            .throttleFirst(800, TimeUnit.MILLISECONDS)
            .subscribe(Consumer { onClick.invoke(this) })
}

@SuppressLint("CheckResult")
fun View.onDebouncedScaleClick(onClick: (View) -> Unit) {
    ViewClickObservable(this)
            .throttleFirst(800, TimeUnit.MILLISECONDS)
            .subscribe(Consumer {
                // Grows to 1.2x and back over 200 ms, calling onClick when the animation stops.
                ViewAnimator.animate(this)
                        .scale(1f, 1.2f)
                        .duration(100)
                        .thenAnimate(this)
                        .scale(1.2f, 1f)
                        .duration(100)
                        .onStop(AnimationListener.Stop { onClick.invoke(this) })
                        .start()
            })
}
