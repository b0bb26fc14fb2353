/*
 * Click helpers built on RxClick. Each one uses throttleFirst, so only the first click in a window
 * reaches the handler. clickWithAnimation also plays a scale-up then scale-down bounce before it
 * calls the handler.
 */
@file:JvmName("RxClickKt")

package com.weibo.xvideo.base.extend

import android.annotation.SuppressLint
import android.view.View
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
inline fun View.throttleClicks(time: Long = 500, crossinline onClick: (View) -> Unit) {
    // With the default 500 ms, taps at 0, 300 and 600 ms fire the handler at 0 and 600.
    RxClick(this)
            .throttleFirst(time, TimeUnit.MILLISECONDS)
            .subscribe(Consumer<Any> { onClick(this) })
}

@SuppressLint("CheckResult")
fun View.clickWithAnimation(onClick: (View) -> Unit) {
    RxClick(this)
            .throttleFirst(800, TimeUnit.MILLISECONDS)
            .subscribe(Consumer {
                ViewAnimator.animate(this)
                        .scale(1f, 1.2f)
                        .duration(100)
                        .thenAnimate(this)
                        .scale(1.2f, 1f)
                        .duration(100)
                        .onStop(AnimationListener.Stop {
                            // The handler runs only after the two 100 ms scale steps stop.
                            onClick.invoke(this)
                        })
                        .start()
            })
}
