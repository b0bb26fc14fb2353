package com.weibo.xvideo.camera.manager.render

import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriberExt
import com.weibo.xvideo.camera.manager.ApiHolder
import com.weibo.xvideo.camera.response.FilterResponse
import io.reactivex.disposables.Disposable

object FilterRepository {

    fun loadFilters(): Disposable {
        // The returned subscriber is the Disposable, letting the caller cancel the request.
        val subscriber = HttpResultSubscriberExt<ArrayList<FilterResponse>?>(
            onSuccess = { list ->
                list?.let { FilterManager.setFilterResponses(it) }
            },
            onFailure = { e -> ErrorCode.setMessage(e.error) },
            requestName = "filters"
        )
        // The request runs on an IO thread and results are delivered on the main thread.
        ApiHolder.getApi().filters
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(subscriber)
        return subscriber
    }
}
