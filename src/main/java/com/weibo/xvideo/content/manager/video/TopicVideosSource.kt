/*
 * Fetches a topic's statuses in pages of 20 for the registered callbacks. A fresh load calls the
 * topic detail endpoint, replaces items with the reply and keeps its cursor in lastId. Load more
 * calls the topic videos endpoint from that cursor through the base class subscriber.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner

import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.manager.ApiManager

@Deprecated("1.6开始不再有话题,目前保留为了防止推送/广告跳转")
class TopicVideosSource(
        private val owner: LifecycleOwner,
        private val tid: String?,
        callback: VideoCallback<StatusListBase>?)
    : BaseVideoSource<StatusListBase>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // Resetting to "-1" makes a refresh restart from the first page, whatever was loaded
            // before.
            lastId = "-1"
            // The first page is loaded together with the topic itself
            ApiManager.api.topicDetail(tid!!, lastId, 20)
                    .compose(RxSchedulers.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber<StatusListBase>(owner, { response ->
                        if (response != null) {
                            items.clear()
                            items.add(response)
                            lastId = response.nextCursor!!
                        }
                        // All callbacks are told, even when the response is null and items were
                        // left unchanged.
                        callbacks.forEach {
                            it.onSuccess(response, isLoadMore)
                        }
                    }, {
                        ErrorCode.showError(it.error)
                        if (callbacks.isNotEmpty()) {
                            // Errors reach only the first callback, so any others never learn of a
                            // failure.
                            callbacks.first().onFailed(it, isLoadMore)
                        }
                    }))
        } else {
            ApiManager.api.topicVideos(tid!!, lastId, 20)
                    .compose(RxSchedulers.ioToMainTransformer())
                    .subscribe(createSubscriber(isLoadMore))
        }
    }
}
