/*
 * Wraps a no-argument Kotlin function as an RxJava Action, discarding its result.
 */
package com.weibo.xvideo.base.util

import io.reactivex.functions.Action

import kotlin.jvm.functions.Function0

class Function0Action(private val function: Function0<*>): Action {

    override fun run() {
        function()
    }

}
