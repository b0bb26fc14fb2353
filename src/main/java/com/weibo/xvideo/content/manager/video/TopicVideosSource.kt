package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner

import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

@Deprecated("1.6开始不再有话题,目前保留为了防止推送/广告跳转")
class TopicVideosSource(
        owner: LifecycleOwner,
        private val tid: String?,
        callback: Callback<StatusListResponse>?)
    : BaseListDataSource<StatusListResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // "-1" is the cursor for a first page; resetting it here makes a refresh start over
            // even after earlier load-more calls advanced it.
            mCursor = "-1"
            // The first page is loaded together with the topic itself
            ApiService.api.getTopicVideos(tid!!, mCursor)
                    .compose(RxUtil.schedule())
                    .subscribe(HttpResultSubscriber(onSuccess = { response ->
                        if (response != null) {
                            // A refresh replaces the list, so the single first-page response
                            // becomes the only item.
                            mData.clear()
                            mData.add(response)
                            // Stores the server's cursor so the next load-more call continues
                            // after this page; a null cursor throws here.
                            mCursor = response.cursor!!
                        }
                        mCallback.forEach {
                            it.onSuccess(response, isLoadMore)
                        }
                    }, onError = {
                        ErrorCode.showError(it.error)
                        if (mCallback.isNotEmpty()) {
                            // Only the first registered callback hears about a failure, while
                            // every callback hears about a success.
                            mCallback.first().onFailure(it, isLoadMore)
                        }
                    }))
        } else {
            // Load-more pages use their own endpoint and the shared subscriber, unlike the first
            // page.
            ApiService.api.getMoreTopicVideos(tid!!, mCursor)
                    .compose(RxUtil.schedule())
                    .subscribe(getSubscriber(isLoadMore))
        }
    }
}
