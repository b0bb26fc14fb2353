package com.weibo.xvideo.base.util

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

/**
 * Subscribes with the item and error handlers named.
 */
fun <T : Any> Flowable<T>.subscribeResult(onError: (Throwable) -> Unit = {}, onNext: (T) -> Unit): Disposable = subscribe(onNext, onError)
