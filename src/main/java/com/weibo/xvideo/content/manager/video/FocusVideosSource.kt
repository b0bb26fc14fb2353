/*
 * Requests the focusVideos list page by page, using the base class's cursor and subscriber.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * @ClassName: FocusVideosSource
 */
class FocusVideosSource(
        owner: LifecycleOwner,
        callback: Callback<StatusListResponse>?
): BaseListDataSource<StatusListResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        // A fresh load restarts from "-1", while a load-more sends the cursor left by the previous
        // response.
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.api
                .focusVideos(cursor)
                .compose(RxUtil.applySchedulers())
                .subscribe(getSubscriber(isLoadMore))
    }
}
