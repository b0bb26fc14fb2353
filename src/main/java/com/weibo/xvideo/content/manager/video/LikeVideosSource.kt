/*
 * Fetches the liked-videos list page by page through getLike and hands each result to the
 * inherited subscriber; a fresh load restarts from cursor "-1", while load-more keeps the current
 * cursor.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

class LikeVideosSource(owner: LifecycleOwner, callback: BaseListDataSource.Callback<StatusListResponse>?) : BaseListDataSource<StatusListResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.instance.getLike(cursor)
                .compose(RxUtil.transformer())
                .subscribe(getSubscriber(isLoadMore))
    }
}
