/*
 * Follows the same flow as HttpResultSubscriber, but the success callback gets the whole
 * BaseResponse, for calls whose answer is only a code and a message. When an owner is given, it
 * disposes the subscription on ON_DESTROY. Failures of either kind go to the failure callback,
 * which is handleError by default.
 */
package com.weibo.xvideo.base.manager.net

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import com.weibo.cd.base.network.request.BaseResponse

class ResultSubscriber(
        owner: LifecycleOwner? = null,
        private val onSuccessCallback: (result: BaseResponse) -> Unit = {},
        private val onFailedCallback: (ResultException) -> Unit = { ErrorCode.handleError(it.error) }
) : io.reactivex.subscribers.DisposableSubscriber<Any>(), LifecycleObserver {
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
        onResult(o as BaseResponse)
    }

    fun onResult(result: BaseResponse) {
        if (checkResult(result)) {
            onSuccessCallback(result)
        } else {
            onFailedCallback(ResultException(result.code, result.msg))
        }
    }
}
