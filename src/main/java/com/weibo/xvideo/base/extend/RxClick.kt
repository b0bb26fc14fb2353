/*
 * Exposes a view's clicks as an Observable. Subscribing on the main thread sets a click listener
 * that emits a marker value, and disposing clears the listener. Each subscription replaces the
 * view's previous click listener.
 */
package com.weibo.xvideo.base.extend

import android.os.Looper
import android.support.annotation.RestrictTo
import android.view.View
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable
import io.reactivex.disposables.Disposables

class RxClick(private val view: View) : Observable<Any>() {

    override fun subscribeActual(observer: Observer<in Any>) {
        // Off the main thread, the observer gets an error and no listener is set.
        if (!checkMainThread(observer)) {
            return
        }

        val listener = Listener(view, observer)
        observer.onSubscribe(listener)
        view.setOnClickListener(listener)
    }


    class Listener(private val view: View,
                            private val observer: Observer<in Any>
    ) : MainThreadDisposable(), View.OnClickListener {

        /**
         * Clicks after disposal are ignored, and every emission is the same enum constant.
         */
        override fun onClick(v: View) {
            if (!isDisposed) {
                observer.onNext(Notification.INSTANCE)
            }
        }

        /**
         * MainThreadDisposable runs this on the main thread to detach the listener.
         */
        override fun onDispose() {
            view.setOnClickListener(null)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    enum class Notification {
        INSTANCE
    }

    private fun checkMainThread(observer: Observer<*>): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposables.empty())
            observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
            return false
        }
        return true
    }

}
