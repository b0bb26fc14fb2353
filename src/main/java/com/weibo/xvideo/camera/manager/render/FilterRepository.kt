/*
 * Fetches the filter list from the server on an IO thread and handles the result on the main
 * thread. A list is stored in FilterManager, and a failure passes its error to
 * ErrorCode.setMessage.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriberExt
import com.weibo.xvideo.camera.manager.ApiHolder
import com.weibo.xvideo.camera.data.response.FilterResponse
import io.reactivex.disposables.Disposable

object FilterRepository {

    /** onLoaded runs once the server's list is in FilterManager. */
    fun loadFilters(onLoaded: () -> Unit = {}): Disposable {
        val subscriber = HttpResultSubscriberExt<ArrayList<FilterResponse>?>(
            onSuccessCallback = { list ->
                list?.let { FilterManager.setFilterResponses(it); onLoaded() }
            },
            onFailedCallback = { e -> ErrorCode.setMessage(e.error) },
            key = "filters"
        )
        ApiHolder.api.getFilters()
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(subscriber)
        // The subscriber is returned as the Disposable, so callers can cancel the request.
        return subscriber
    }
}
