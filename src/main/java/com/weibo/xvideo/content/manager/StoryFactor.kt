/*
 * Guards an action on a Status's video still being usable, then refreshes the status from the
 * server by its lid. isValid accepts a cached video or a url whose Expires time has not passed.
 * doAction requests the story and copies in the returned video, plus the user for a status that
 * had no video, before calling onSuccess. A reply without a video, or an error, calls onFailed
 * instead.
 */
package com.weibo.xvideo.content.manager

import android.net.Uri
import android.text.TextUtils
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.action.FactorCallback
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusResponse

class StoryFactor(private val activity: BaseActivity, val status: Status, val onFailed: () -> Unit = {}) : Factor {

    override fun isValid(): Boolean {
        // A status without a video is never valid.
        val video = status.video ?: return false
        if (VideoCacheManager.isCached(video!!.url)) {
            return true
        }
        val uri = Uri.parse(video.url)
        // the video url carries its expiry time in seconds
        val expires = uri.getQueryParameter("Expires")
        var result = true
        if (!TextUtils.isEmpty(expires)) {
            val now = System.currentTimeMillis() / 1000
            val time = NumberUtil.parseLong(expires, now)
            // For example, Expires=1000 fails once now reaches 1001, and an absent or empty
            // parameter leaves the url valid.
            if (now > time) {
                result = false
            }
        }
        return result
    }

    override fun doAction(callback: FactorCallback) {
        requestStory(callback)
    }

    private fun requestStory(callback: FactorCallback) {
        ApiManager.api.showStory(status.lid)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(createSubscriber(callback))
    }

    private fun createSubscriber(callback: FactorCallback): HttpResultSubscriber<StatusResponse> {
        return HttpResultSubscriber<StatusResponse>(activity, { response ->
            // A reply without a video fails like an error, so no action runs on a null video.
            if (response != null && response.status.video != null) {
                // A status pushed with its lid alone takes its author too.
                if (status.video == null) status.user = response.status.user
                // Replaces any existing video, so an expired url is swapped for the one just
                // returned.
                status.video = response.status.video
                callback.onSuccess()
            } else {
                onFailed()
            }
        }, { error: ResultException ->
            ErrorCode.handle(error.error)
            onFailed()
        })
    }
}
