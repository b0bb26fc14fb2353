/*
 * Serves the recommend feed with a local cache: the constructor puts cached statuses in as a first
 * page, and the first refreshed page absorbs them at its front. After each successful response,
 * the last page's final two statuses are written back to CacheManager off the main thread.
 * timelineMode asks for a server refresh only when the last one stored in SpUtils is at least
 * eight hours old, and it switches to normal after the first success. addPushVideo puts one pushed
 * status in front and rearms the merge.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusListBase
import io.reactivex.FlowableSubscriber

/**
 * 推荐流数据带缓存
 */
class CachedRecommendVideoSource(private val owner: LifecycleOwner, callback: VideoCallback<StatusListBase>?)
    : BaseVideoSource<StatusListBase>(owner, callback) {
    private var timelineMode = TIMELINE_MODE_REFRESH
    /**
     * True until a refresh succeeds; while it is true, a refresh moves the statuses of items[0] to
     * the front of the new page.
     */
    private var needRefresh = true

    init {
        val statuses = CacheManager.getInstance().get(KEY_STATUS_CACHE) as ArrayList<Status>?
        if (statuses != null && statuses.isNotEmpty()) {
            val statusListBase = StatusListBase()
            statusListBase.statuses = statuses
            items.add(statusListBase)
        }
        // 28,800,000 ms is 8 × 3600 × 1000, so a reset stored less than that long ago makes this
        // instance start in normal mode.
        if (System.currentTimeMillis() - SpUtils.getLong(KEY_RECOMMEND_LAST_RESET_TIME) < RECOMMEND_REFRESH_INTERVAL) {
            timelineMode = TIMELINE_MODE_NORMAL
        }
    }

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            lastId = "-1"
        }
        ApiManager.api.getRecommendTimeline(timelineMode, lastId, 20)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }

    override fun createSubscriber(isLoadMore: Boolean): HttpResultSubscriber<StatusListBase> {
        return HttpResultSubscriber(owner, {
            if (it != null) {
                if (isLoadMore) {
                    items.add(it)
                } else {
                    if (needRefresh) {
                        // 首次刷新时把缓存的动态合并到最前面
                        if (items.isNotEmpty()) {
                            // Example: cache [a, b] and response [b, c, d] give [a, b, c, d];
                            // removeAll matches by equals, so the cached statuses are not
                            // repeated.
                            it.statuses?.let { all ->
                                val local = items[0].statuses
                                all.removeAll(local!!)
                                all.addAll(0, local)
                            }
                        }
                        // A failed first refresh still merges on the next attempt.
                        needRefresh = false
                    }
                    // The merged page holds the cached statuses, so the cached page goes.
                    items.clear()
                    items.add(it)
                }
                // Caches from the newest page, which is the refreshed page or, on load-more, the
                // page just appended.
                if (items.isNotEmpty()) {
                    val last = items[items.size - 1].statuses
                    // 只缓存最后两条动态
                    doAsync {
                        if (last != null && last.isNotEmpty()) {
                            if (last.size <= 2) {
                                CacheManager.getInstance().put(KEY_STATUS_CACHE, last)
                            } else {
                                // With statuses s0..s4 this stores [s4, s3], last one first.
                                ArrayList<Status>().apply {
                                    add(last[last.size - 1])
                                    add(last[last.size - 2])
                                    CacheManager.getInstance().put(KEY_STATUS_CACHE, this)
                                }
                            }
                        }
                    }
                }
                lastId = it.nextCursor!!
            }
            callbacks.forEach { callback -> callback.onSuccess(it, isLoadMore) }
            // Only the first successful response in refresh mode switches the mode and stores the
            // time; failures leave refresh mode on.
            if (timelineMode == TIMELINE_MODE_REFRESH) {
                timelineMode = TIMELINE_MODE_NORMAL
                SpUtils.putLong(KEY_RECOMMEND_LAST_RESET_TIME, System.currentTimeMillis())
            }
        }, {
            if (callbacks.isNotEmpty()) {
                callbacks.last().onFailed(it, isLoadMore)
            }
        })
    }

    fun addPushVideo(videoId: Long) {
        // Zero is taken as no video and leaves the pages untouched.
        if (videoId == 0L) {
            return
        }
        val listBase = StatusListBase()
        val status = Status()
        status.lid = videoId
        status.source = "push"
        listBase.statuses = ArrayList<Status>().apply {
            add(status)
        }
        if (items.isNotEmpty()) {
            listBase.statuses?.let { result ->
                // the pushed status leads even when the feed already holds it
                items[0].statuses!!.remove(status)
                // Example: a first page [x, y] with pages after it gives the single page [push, x,
                // y]; later pages are dropped and lastId is kept.
                result.addAll(items[0].statuses!!)
            }
        }
        items.clear()
        items.add(listBase)
        // The next refresh keeps this page in front, as the first refresh keeps the cached one.
        needRefresh = true
    }

    companion object {
        private const val KEY_STATUS_CACHE = "key_cache"
        private const val KEY_RECOMMEND_LAST_RESET_TIME = "key_recommend_last_reset_time"
        private const val TIMELINE_MODE_REFRESH = 1
        private const val TIMELINE_MODE_NORMAL = 0
        // 8小时
        private const val RECOMMEND_REFRESH_INTERVAL = 28800000
    }
}
