/*
 * Loads the liked-videos list, 18 per request, using the base subscriber's paging.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.StatusListBase
import io.reactivex.FlowableSubscriber

class LikeVideoSource(owner: LifecycleOwner, onVideosCallback: VideoCallback<StatusListBase>?) : BaseVideoSource<StatusListBase>(owner, onVideosCallback) {
    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            lastId = "-1"
        }
        // Unlike the other feeds, no user id or timeline mode is sent, only the cursor and the
        // page size.
        ApiManager.api.getLikeList(lastId, 18).compose(RxSchedulers.ioToMainTransformer()).subscribe(createSubscriber(isLoadMore))
    }
}
