/*
 * Acts as a step in a Factor chain that checks whether a status's video link can still be played
 * and, when it cannot, fetches the status again to get a new video. isValid returns false only
 * when the status has no video or when the URL's Expires query value is already in the past. A
 * cached copy or a URL with no Expires value counts as valid. doAction requests the story by lid;
 * a response replaces status.video and continues the chain, while a null response, an exception or
 * a request failure interrupts the chain and calls onFailed.
 */
package com.weibo.xvideo.content.manager

import android.net.Uri
import android.text.TextUtils
import com.bugtags.library.Bugtags
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusResponse

/**
 * 视频链接失效加载新的视频链接因子
 */
class VideoInvalidFactor(private val activity: BaseActivity,
                         val status: Status,
                         val onFailed: () -> Unit = {}): Factor {

    override fun isValid(): Boolean {
        val video = status.video ?: return false
        // 如果已缓存，则直接播放缓存
        if (VideoCacheManager.isCached(video.url)) {
            return true
        }

        // Current device time in whole seconds, compared directly with the Expires value, so
        // Expires is read as seconds.
        val serverTime = System.currentTimeMillis() / 1000
        val expires = Uri.parse(video.url).getQueryParameter("Expires")
        if (TextUtils.isEmpty(expires)) {
            return true
        }

        // The test is strict: with now at 1000, Expires=999 returns false but Expires=1000 still
        // returns true.
        if (serverTime > NumberUtil.parseLong(expires, serverTime)) {
            return false
        }

        return true
    }

    override fun doAction(callback: ChainCallback) {
        loadStory(callback)
    }

    private fun loadStory(callback: ChainCallback) {
        ApiService.api
                .showStory(status.lid)
                .compose(RxUtil.applySchedulers())
                .subscribe(getStorySubscriber(callback))
    }

    private fun getStorySubscriber(callback: ChainCallback): HttpResultSubscriber<StatusResponse> {
        return HttpResultSubscriber(activity, { response ->
            if (response != null) {
                try {
                    // Overwrites the shared status's video in place, so anyone holding this Status
                    // sees the new URL before the chain continues.
                    status.video = response.status.video
                    callback.onContinue()
                } catch (e: Exception) {
                    // Both the old status and the response status are put into the report text to
                    // help tell which data failed.
                    Bugtags.sendException(Exception(e.localizedMessage + " " + status + " " + response.status))
                    callback.onInterrupt()
                    onFailed()
                }
            } else {
                callback.onInterrupt()
                onFailed()
            }
        }, { callback.onInterrupt(); onFailed() })
    }
}
