/*
 * Supplies the star feed. A cached pair of items shows as page zero, and getStar receives
 * resetState and the cursor. The first non-empty refresh absorbs the cached items once. An empty
 * or missing refresh leaves the stored pages and the cursor untouched. The last stored page is
 * written back to the cache on every success, including a null response. After the first success
 * the reset time is recorded.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.data.entity.Status
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

class StarVideosSource(private val owner: LifecycleOwner, callback: BaseListDataSource.Callback<StatusListResponse>?) : BaseListDataSource<StatusListResponse>(owner, callback) {

    companion object

    private var resetState: Int = 1 //0普通  1刷新

    /**
     * Cleared by the first non-empty refresh, which is the only one that merges the cached entries
     * into the fresh page.
     */
    private var useCache = true

    init {
        // When the cached list is non-empty, it becomes page zero until a refresh replaces it.
        val cacheList = CacheManager.getInstance().getData("key_star_cache") as ArrayList<Status>?
        if (cacheList != null && cacheList.isNotEmpty()) {
            val response = StatusListResponse()
            response.statuses = cacheList
            mHttpResults.add(response)
        }
        // reset at most once every 8 hours
        if (System.currentTimeMillis() - PreferenceUtil.getLong("key_star_last_reset_time") < 28800000) {
            resetState = 0
        }
    }

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.instance.getStar(resetState, cursor)
                .compose(RxUtil.transformer())
                .subscribe(getSubscriber(isLoadMore))
    }

    override fun getSubscriber(isLoadMore: Boolean): HttpResultSubscriber<StatusListResponse> {
        return HttpResultSubscriber(owner, { response: StatusListResponse? ->
            if (response != null) {
                if (isLoadMore) {
                    mHttpResults.add(response)
                    // Load-more pages are appended even when they are empty, and their cursor
                    // becomes the next starting point.
                    cursor = response.cursor!!
                } else {
                    // A refresh with no statuses keeps the current pages and cursor, so cached or
                    // earlier items stay visible.
                    if (response.statuses != null && response.statuses!!.isNotEmpty()) {
                        if (useCache) {
                            if (mHttpResults.isNotEmpty()) {
                                val list = response.statuses
                                if (list != null) {
                                    list.removeAll(mHttpResults[0].statuses!!)
                                    // Cached items move to the front with no duplicates, so cached
                                    // [A,B] with fresh [B,C] gives [A,B,C].
                                    list.addAll(0, mHttpResults[0].statuses!!)
                                }
                            }
                            useCache = false
                            mHttpResults.clear()
                        } else {
                            mHttpResults.clear()
                        }
                        mHttpResults.add(response)
                        cursor = response.cursor!!
                    }
                }
            }
            // Every callback gets the response, even a null one.
            callbacks.forEach {
                it.onNext.invoke(response, isLoadMore)
            }
            // This runs after the callbacks and even when nothing new was stored, so the cache is
            // rewritten from whichever page is last. A last page [A,B,C] stores [C,B].
            if (mHttpResults.isNotEmpty()) {
                val list = mHttpResults[mHttpResults.size - 1].statuses
                doAsync {
                    if (list != null && list.isNotEmpty()) {
                        if (list.size <= 2) {
                            CacheManager.getInstance().addData("key_star_cache", list)
                        } else {
                            val list2 = ArrayList<Status>()
                            list2.add(list[list.size - 1])
                            list2.add(list[list.size - 2])
                            CacheManager.getInstance().addData("key_star_cache", list2)
                        }
                    }
                }
            }
            // The flag is cleared after the first success and timestamped, so instances created
            // within eight hours request with 0.
            if (resetState == 1) {
                resetState = 0
                PreferenceUtil.putLong("key_star_last_reset_time", System.currentTimeMillis())
            }
        }, {
            if (callbacks.isNotEmpty()) {
                // Only the first callback is told about errors.
                callbacks.first().onError.invoke(it, isLoadMore)
            }
        })
    }
}
