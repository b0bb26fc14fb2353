/*
 * Loads pages of videos for one musicId through getPolymerize, keeps each page in items and moves
 * lastId to the response's nextCursor. Every registered callback gets the result. Failures are
 * shown through ErrorCode and passed only to the first callback.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.response.PolymerizeResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * Paged list source for videos under one musicId, parsed as PolymerizeResponse rather than
 * StatusListBase.
 */
class PolymerizeVideosSource(private val owner: LifecycleOwner, private val musicId: String, callback: VideoCallback<PolymerizeResponse>?) : BaseVideoSource<PolymerizeResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            lastId = "-1"
        }
        ApiService.api.getPolymerize(lastId, musicId)
                .compose(RxUtil.transformer())
                .subscribe(HttpResultSubscriber(owner, onSuccessCallback = { response: PolymerizeResponse? ->
                    if (response != null) {
                        // A first-page load drops the earlier pages, so items holds only the fresh
                        // result; load-more appends to it instead.
                        if (!isLoadMore) {
                            items.clear()
                        }
                        items.add(response)
                        // The next load-more request sends this value as lastId.
                        lastId = response.nextCursor!!
                    }
                    callbacks.forEach {
                        // A null response still reaches every callback, but items and lastId stay
                        // unchanged.
                        it.onSuccess(response, isLoadMore)
                    }
                }, onFailedCallback = {
                    ErrorCode.showError(it.error)
                    if (callbacks.isNotEmpty()) {
                        // Only the first callback hears about errors, while every callback
                        // receives onSuccess.
                        callbacks.first().onFailed(it, isLoadMore)
                    }
                }))
    }

    /**
     * Sets where the next load-more request starts; a later request that is not a load-more
     * overwrites it with "-1".
     */
    fun updateCursor(cursor: String) {
        this.lastId = cursor
    }
}
