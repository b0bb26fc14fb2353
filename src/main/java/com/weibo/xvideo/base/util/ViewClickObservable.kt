/*
 * Turns a view's clicks into an RxJava stream. Each subscription installs a listener that also
 * serves as its disposable and emits the same ClickSignal value for every click. Disposing it
 * clears the view's listener.
 */
package com.weibo.xvideo.base.util

import android.os.Looper
import android.support.annotation.RestrictTo
import android.view.View
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

class ViewClickObservable(private val view: View) : Observable<Any>() {

    override fun subscribeActual(observer: Observer<in Any>) {
        // Subscribing off the main thread fails the observer with an empty disposable instead of
        // touching the view.
        if (!checkMainThread(observer)) {
            return
        }
        val listener = ClickDisposable(view, observer)
        observer.onSubscribe(listener)
        // This replaces any listener already set, so only the latest subscriber receives clicks.
        view.setOnClickListener(listener)
    }

    private fun checkMainThread(observer: Observer<*>): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(io.reactivex.disposables.Disposables.empty())
            observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
            return false
        }
        return true
    }

    class ClickDisposable(private val view: View, private val observer: Observer<in Any>) : MainThreadDisposable(), View.OnClickListener {

        override fun onClick(v: View) {
            if (!isDisposed) {
                observer.onNext(ClickSignal.INSTANCE)
            }
        }

        override fun onDispose() {
            view.setOnClickListener(null)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    enum class ClickSignal {
        INSTANCE
    }
}
