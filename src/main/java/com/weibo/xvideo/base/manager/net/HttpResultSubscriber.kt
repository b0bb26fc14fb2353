/*
 * Subscribes to a stream of DataResponse items and routes each one by checkResult: the success
 * callback gets its data, and the failure callback gets a ResultException. Passing a
 * LifecycleOwner ties the subscription to it, so it is disposed on ON_DESTROY and no callback runs
 * after that.
 */
package com.weibo.xvideo.base.manager.net

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import com.weibo.cd.base.network.request.DataResponse

class HttpResultSubscriber<T>(owner: LifecycleOwner? = null,
                                        private val onSuccessCallback: (result: T) -> Unit={},
                                        private val onFailedCallback:(ResultException) -> Unit = {ErrorCode.handleError(it.error)}): LifecycleObserver, io.reactivex.subscribers.DisposableSubscriber<Any>() {
    init {
        owner?.lifecycle?.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (!isDisposed) {
            dispose()
        }
    }

    override fun onError(t: Throwable) {
        // Stream errors reach the same failure callback as a rejected response, already mapped to
        // an ErrorCode.
        onFailedCallback(toResultException(t))
    }

    override fun onComplete() {

    }

    override fun onNext(o: Any) {
        onResult(o as DataResponse<T>)
    }

    fun onResult(result: DataResponse<T>){
        if(checkResult(result)){
            onSuccessCallback(result.data)
        }else{
            onFailedCallback(ResultException(result.code, result.msg))
        }
    }
}
