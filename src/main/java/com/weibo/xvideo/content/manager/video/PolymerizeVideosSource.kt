package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.data.response.PolymerizeResponse
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * Paged list source for videos under one musicId, parsed as PolymerizeResponse rather than
 * StatusListResponse.
 */
class PolymerizeVideosSource(owner: LifecycleOwner, private val musicId: String, callback: BaseListDataSource.Callback<StatusListResponse>?) : BaseListDataSource<StatusListResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.instance.getPolymerize(cursor, musicId)
                .compose(RxUtil.transformer())
                .subscribe(HttpResultSubscriber(onNext = { response: PolymerizeResponse? ->
                    if (response != null) {
                        if (!isLoadMore) {
                            // A fresh load drops earlier pages so only this response remains;
                            // load-more appends.
                            mHttpResults.clear()
                        }
                        mHttpResults.add(response)
                        // Throws if a non-null response carries no cursor.
                        cursor = response.cursor!!
                    }
                    callbacks.forEach {
                        it.onNext.invoke(response, isLoadMore)
                    }
                }, onError = {
                    ErrorCode.showError(it.error)
                    if (callbacks.isNotEmpty()) {
                        // Only the first callback hears about errors, while every callback
                        // receives onNext.
                        callbacks.first().onError.invoke(it, isLoadMore)
                    }
                }))
    }

    /**
     * Lets a caller set the paging position without a request, so the next load-more continues
     * from it.
     */
    fun updateCursor(cursor: String) {
        this.cursor = cursor
    }
}
