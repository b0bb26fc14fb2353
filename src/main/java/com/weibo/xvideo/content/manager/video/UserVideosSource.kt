/*
 * Requests a user's videos page by page for the given uid and passes each reply to the base class
 * subscriber. A fresh load sends "-1" and resets mCursor, while load more sends the current
 * mCursor.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner

import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.data.response.UserResponse
import com.weibo.xvideo.content.manager.ApiService

class UserVideosSource(
        owner: LifecycleOwner,
        private val uid: String,
        callback: Callback<UserResponse>?)
    : BaseListDataSource<UserResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            mCursor = "-1"
        }
        ApiService.api.getUserVideos(uid, if (!isLoadMore) "-1" else mCursor)
                .compose(RxUtil.schedule())
                .subscribe(getSubscriber(isLoadMore))
    }
}
