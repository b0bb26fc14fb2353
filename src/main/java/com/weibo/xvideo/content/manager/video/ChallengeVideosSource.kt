package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.data.response.ChallengeResponse
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * 挑战视频列表
 */
class ChallengeVideosSource(
        owner: LifecycleOwner,
        private val id: String,
        callback: Callback<StatusListResponse>?
): BaseListDataSource<StatusListResponse>(owner, callback) {

    /**
     * Uses its own subscriber instead of getSubscriber, so that ErrorCode.failed runs on errors.
     */
    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // A fresh load restarts from the first page.
            cursor = "-1"
        }
        ApiService.api.challengeVideos(cursor, id)
                .a(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<ChallengeResponse>(onSuccess = { response ->
                    response?.let {
                        if (!isLoadMore) {
                            items.clear()
                        }
                        items += it
                        cursor = it.cursor!!
                    }
                    callbacks.forEach {
                        it.onSuccess(response, isLoadMore)
                    }
                }, onFailed = {
                    ErrorCode.failed(it.error)
                    if (callbacks.isNotEmpty()) {
                        callbacks.first().onFailed(it, isLoadMore)
                    }
                }))

    }

    /**
     * Lets a caller resume paging from a cursor it already holds.
     */
    fun updateCursor(cursor: String) {
        this.cursor = cursor
    }

}
