/*
 * Loads challenge videos for one id page by page, tracking its position in lastId. On success it
 * replaces or appends the items and notifies every callback. On failure it first shows the error
 * through ErrorCode.showError, and then only the first callback is told. updateCursor lets a
 * caller set the position used by the next load-more.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.response.ChallengeResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * 挑战视频列表
 */
class ChallengeVideosSource(
        private val owner: LifecycleOwner,
        private val id: String,
        callback: VideoCallback<ChallengeResponse>?
): BaseVideoSource<ChallengeResponse>(owner, callback) {

    /**
     * Uses its own subscriber instead of createSubscriber, so that ErrorCode.showError runs on errors.
     */
    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // A fresh load starts again from "-1", dropping any cursor set through updateCursor.
            lastId = "-1"
        }
        ApiService.api.challengeVideos(lastId, id)
                .compose(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<ChallengeResponse>(owner, onSuccessCallback = { response ->
                    response?.let {
                        // Items are cleared only after a non-null response arrives, so a failed
                        // refresh keeps the old list.
                        if (!isLoadMore) {
                            items.clear()
                        }
                        items += it
                        // nextCursor must be non-null, otherwise this line throws.
                        lastId = it.nextCursor!!
                    }
                    callbacks.forEach {
                        it.onSuccess(response, isLoadMore)
                    }
                }, onFailedCallback = {
                    ErrorCode.showError(it.error)
                    if (callbacks.isNotEmpty()) {
                        callbacks.first().onFailed(it, isLoadMore)
                    }
                }))

    }

    fun updateCursor(cursor: String) {
        // Only affects load-more calls, because a fresh request resets lastId first.
        this.lastId = cursor
    }

}
