/*
 * Serves as a retryWhen handler for RxJava Flowables: each upstream error either schedules a
 * resubscription after delayMs or, once maxRetryCount is passed, ends the stream with that error.
 */
package com.weibo.xvideo.base.util

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

class Retry(private val maxRetryCount: Int = 3, val delayMs: Long = 500, val onRetry: (Int, Throwable) -> Unit = { _, _ -> }) : Function<Flowable<Throwable>, Publisher<*>> {

    // apply never resets this, so one instance counts errors across every stream it handles; with
    // the default 3, the fourth error ends the stream.
    var retryCount: Int = 0

    override fun apply(flowable: Flowable<Throwable>): Publisher<*> {
        return flowable.flatMap { _throwable ->
            retryCount++
            if (retryCount <= maxRetryCount) {
                onRetry(retryCount, _throwable)
                Flowable.timer(delayMs, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Any>(_throwable)
            }
        }
    }
}
