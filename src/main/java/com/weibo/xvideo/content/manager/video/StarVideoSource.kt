/*
 * Loads the star timeline 20 statuses at a time, asking for a server refresh only when the last
 * one, stored in SpUtils, is at least eight hours old. Its subscriber differs from the base one in
 * one way: an empty refresh keeps the pages and cursor already loaded and passes null to
 * callbacks.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.StatusListBase
import io.reactivex.FlowableSubscriber

class StarVideoSource(private val owner: LifecycleOwner, callback: VideoCallback<StatusListBase>?)
    : BaseVideoSource<StatusListBase>(owner, callback) {
    private var timelineMode = TIMELINE_MODE_REFRESH

    init {
        // 28,800,000 ms is eight hours; once a response succeeds in refresh mode, later instances
        // start in normal mode until that time passes.
        if (System.currentTimeMillis() - SpUtils.getLong(KEY_STAR_LAST_RESET_TIME) < STAR_REFRESH_INTERVAL) {
            timelineMode = TIMELINE_MODE_NORMAL
        }
    }

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            lastId = "-1"
        }
        ApiManager.api.getStarTimeline(timelineMode, lastId, 20)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }

    override fun createSubscriber(isLoadMore: Boolean): HttpResultSubscriber<StatusListBase> {
        return HttpResultSubscriber(owner, {
            var kept = false
            if (it != null) {
                if (isLoadMore) {
                    // Load-more appends the page even when it holds no statuses.
                    items.add(it)
                    lastId = it.nextCursor!!
                } else if (it.statuses != null && it.statuses!!.isNotEmpty()) {
                    // 刷新结果为空时保留原有数据
                    items.clear()
                    items.add(it)
                    lastId = it.nextCursor!!
                } else {
                    // Example: with pages already loaded, a refresh returning an empty list leaves
                    // items and lastId as they were.
                    kept = true
                }
            }
            // An empty refresh hands on no page, so the statuses kept stay on screen.
            callbacks.forEach { callback -> callback.onSuccess(if (kept) null else it, isLoadMore) }
            // Runs on every success, including a kept empty refresh, but changes anything only
            // once per instance.
            if (timelineMode == TIMELINE_MODE_REFRESH) {
                timelineMode = TIMELINE_MODE_NORMAL
                SpUtils.putLong(KEY_STAR_LAST_RESET_TIME, System.currentTimeMillis())
            }
        }, {
            if (callbacks.isNotEmpty()) {
                callbacks.last().onFailed(it, isLoadMore)
            }
        })
    }

    companion object {
        private const val KEY_STAR_LAST_RESET_TIME = "key_star_last_reset_time"
        private const val TIMELINE_MODE_REFRESH = 1
        private const val TIMELINE_MODE_NORMAL = 0
        // 8小时
        private const val STAR_REFRESH_INTERVAL = 28800000
    }
}
