/*
 * Supplies the push page's list by calling getRecommend with a fixed first argument of 0 and the
 * current cursor, and passes the results to the inherited subscriber. A request that is not a
 * load-more restarts from cursor "-1".
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * 推送页数据源
 */
class PushVideosSource(owner: LifecycleOwner, callback: BaseListDataSource.Callback<StatusListResponse>?) : BaseListDataSource<StatusListResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.instance.getRecommend(0, cursor)
                .compose(RxUtil.transformer())
                .subscribe(getSubscriber(isLoadMore))
    }
}
