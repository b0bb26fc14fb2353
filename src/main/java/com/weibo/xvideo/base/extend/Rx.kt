/*
 * Lets an Observable or Flowable be subscribed with only an item handler, returning the Disposable
 * that ends the subscription.
 */
package com.weibo.xvideo.base.extend

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * No error handler is passed, so RxJava sends any error to its global RxJavaPlugins error handler.
 */
fun <T : Any> Observable<T>.subscribeBy(onNext: (T) -> Unit): Disposable = subscribe(onNext)

fun <T : Any> Flowable<T>.subscribeBy(onNext: (T) -> Unit): Disposable = subscribe(onNext)
