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
    RxClick(this)
            .c(time, TimeUnit.MILLISECONDS)
            .a(Consumer<Any> { onClick(this) })
}

@SuppressLint("CheckResult")
fun View.clickWithAnimation(onClick: (View) -> Unit) {
    RxClick(this)
            .c(800, TimeUnit.MILLISECONDS)
            .a(Consumer {
                ViewAnimator.a(this)
                        .g(1f, 1.2f)
                        .a(100)
                        .a(this)
                        .g(1.2f, 1f)
                        .a(100)
                        .a(AnimationListener.Stop {
                            onClick.invoke(this)
                        })
                        .c()
            })
}
