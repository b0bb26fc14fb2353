/*
 * Builds a Flowable from an emitter source using the given backpressure strategy.
 */
package com.weibo.xvideo.base.extend

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

object Flowables {
    fun <T> create(source: FlowableOnSubscribe<T>, mode: BackpressureStrategy): Flowable<T> = Flowable.create(source, mode)
}
