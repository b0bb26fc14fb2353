/*
 * Works like HttpResultSubscriber but for MapDataResponse, whose data is a map; on success, only
 * the value stored under key reaches the callback. Stream errors and rejected codes both go to the
 * failure callback, which is handleError by default. An owner's ON_DESTROY disposes the
 * subscription.
 */
package com.weibo.xvideo.base.manager.net

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import com.weibo.cd.base.network.request.MapDataResponse

class HttpResultSubscriberExt<T>(owner: LifecycleOwner? = null,
                                        private val onSuccessCallback: (result: T) -> Unit={},
                                        private val onFailedCallback:(ResultException) -> Unit = {ErrorCode.handleError(it.error)},
                                        private val key: String): LifecycleObserver, io.reactivex.subscribers.DisposableSubscriber<Any>() {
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
        onFailedCallback(toResultException(t))
    }

    override fun onComplete() {

    }

    override fun onNext(o: Any) {
        onResult(o as MapDataResponse<T>)
    }

    fun onResult(result: MapDataResponse<T>){
        if(checkResult(result)){
            onSuccessCallback(result.data[key] as T)
        }else{
            onFailedCallback(ResultException(result.code, result.msg))
        }
    }
}
