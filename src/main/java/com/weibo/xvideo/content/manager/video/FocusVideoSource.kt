/*
 * Loads the followed-users feed for the logged-in uid, 20 statuses a request, through the base
 * class's subscriber.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.StatusListBase
import io.reactivex.FlowableSubscriber

class FocusVideoSource(owner: LifecycleOwner, callback: VideoCallback<StatusListBase>?)
    : BaseVideoSource<StatusListBase>(owner, callback) {
    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // A refresh restarts from the first page, while load-more continues from the cursor
            // stored by the last success.
            lastId = "-1"
        }
        ApiManager.api
                .getFocusTimeline(NumberUtil.parseLong(LoginManager.uid), lastId, 20)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }
}
