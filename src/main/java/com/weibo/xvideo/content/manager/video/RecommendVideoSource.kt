/*
 * Loads the recommend feed with no cache: the mode is always 0, each request asks for 20 statuses,
 * and results go through the base subscriber.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.StatusListBase
import io.reactivex.FlowableSubscriber

/**
 * 推荐流数据
 */
class RecommendVideoSource(owner: LifecycleOwner, callback: VideoCallback<StatusListBase>?)
    : BaseVideoSource<StatusListBase>(owner, callback) {
    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // Refresh resets the cursor so the server returns the top of the feed again.
            lastId = "-1"
        }
        ApiManager.api.getRecommendTimeline(0, lastId, 20)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }
}
