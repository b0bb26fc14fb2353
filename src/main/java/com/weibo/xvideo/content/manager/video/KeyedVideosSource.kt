package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.UserResponse

/**
 * 用户的视频列表: status/timeline/user of the user whose id is the key. Each page is a UserResponse,
 * so the user page can show its header from the first one.
 */
class KeyedVideosSource(owner: LifecycleOwner, private val uid: String?, callback: VideoCallback<UserResponse>?)
    : BaseVideoSource<UserResponse>(owner, callback) {

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            lastId = "-1"
        }
        ApiManager.api.getUser(mapOf("ouid" to uid, "cursor" to lastId, "count" to "18"))
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }
}
