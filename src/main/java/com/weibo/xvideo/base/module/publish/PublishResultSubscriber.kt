/*
 * Routes each publish response from a reactive stream to one of two callbacks, both no-ops by
 * default. SUCCESS calls onSuccess, and SUCCESS_WITH_MSG shows a toast first. Any other code, or a
 * stream error, becomes an ApiException for onFailed.
 */
package com.weibo.xvideo.base.module.publish

import android.arch.lifecycle.LifecycleObserver
import com.weibo.cd.base.network.request.Result
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.net.ApiException
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.toApiException
import io.reactivex.subscribers.DisposableSubscriber

class PublishResultSubscriber(private val onSuccess: (Result) -> Unit = {},
                              private val onFailed: (ApiException) -> Unit = {}) : DisposableSubscriber<Any>(), LifecycleObserver {

    override fun onNext(t: Any) {
        // Every item is cast to Result, so an item of another type throws ClassCastException.
        handleResult(t as Result)
    }

    // Being public, this can also classify a Result that comes from outside the stream.
    fun handleResult(result: Result) {
        if (result.code == ErrorCode.SUCCESS.code) {
            onSuccess(result)
        } else if (result.code == ErrorCode.SUCCESS_WITH_MSG.code) {
            ToastUtils.showToast(result.msg, 0, 1)
            onSuccess(result)
        } else {
            onFailed(ApiException(result.code, result.msg))
        }
    }

    override fun onError(t: Throwable) {
        onFailed(this.toApiException(t))
    }

    override fun onComplete() {

    }
}
