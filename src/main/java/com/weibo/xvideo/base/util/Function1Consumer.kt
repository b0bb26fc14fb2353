/*
 * Wraps a one-argument Kotlin function as an RxJava Consumer, passing each value through and
 * ignoring the result.
 */
package com.weibo.xvideo.base.util

import io.reactivex.functions.Consumer

import kotlin.jvm.functions.Function1

class Function1Consumer(private val function: Function1<Any?, *>): Consumer<Any?> {
    override fun accept(value: Any?) {
        function(value)
    }

}
