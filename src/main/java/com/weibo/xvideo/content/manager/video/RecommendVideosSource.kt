/*
 * Supplies the recommend feed and seeds its page list from a small disk cache, so items can show
 * before the first request returns. Each request sends resetState and the cursor to getRecommend.
 * The custom subscriber merges the cached items into the first fresh page once and writes the last
 * two items of the newest page back to the cache. After the first success it turns resetState off
 * and records the time. addPushItem and updateStatus edit the stored pages in place.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.manager.net.ApiException
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.data.entity.Status
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.ApiService

/**
 * 推荐数据源
 */
class RecommendVideosSource(private val owner: LifecycleOwner, callback: BaseListDataSource.Callback<StatusListResponse>?) : BaseListDataSource<StatusListResponse>(owner, callback) {

    companion object

    private var resetState: Int = 1 //0普通  1刷新

    /**
     * Last status given to updateStatus. addPushItem reuses this object when the pushed lid
     * matches it, instead of building a new Status that holds only lid and source.
     */
    private var currentStatus: Status? = null

    /**
     * Stays true until the first successful refresh, and that refresh is the only one that absorbs
     * the cached entries.
     */
    private var useCache = true

    init {
        // When the cached list is present and non-empty, it becomes page zero of mHttpResults.
        val cacheList = CacheManager.getInstance().getData("key_commend_cache") as ArrayList<Status>?
        if (cacheList != null && cacheList.isNotEmpty()) {
            val response = StatusListResponse()
            response.statuses = cacheList
            mHttpResults.add(response)
        }
        // reset at most once every 8 hours
        if (System.currentTimeMillis() - PreferenceUtil.getLong("key_recommend_last_reset_time") < 28800000) {
            resetState = 0
        }
    }

    override fun request(isLoadMore: Boolean) {
        if (!isLoadMore) {
            cursor = "-1"
        }
        ApiService.instance.getRecommend(resetState, cursor)
                .compose(RxUtil.transformer())
                .subscribe(getSubscriber(isLoadMore))
    }

    override fun getSubscriber(isLoadMore: Boolean): HttpResultSubscriber<StatusListResponse> {
        return HttpResultSubscriber(owner, { response: StatusListResponse? ->
            if (response != null) {
                if (isLoadMore) {
                    mHttpResults.add(response)
                } else {
                    if (useCache) {
                        if (mHttpResults.isNotEmpty()) {
                            val list = response.statuses
                            if (list != null) {
                                // Items equal to cached ones are removed, and all cached items are
                                // then put at the front, so cached [A,B] and fresh [B,C,D] give
                                // [A,B,C,D].
                                list.removeAll(mHttpResults[0].statuses!!)
                                list.addAll(0, mHttpResults[0].statuses!!)
                            }
                        }
                        // After the merge the cache page is dropped and useCache is cleared, so
                        // later refreshes simply replace all pages.
                        mHttpResults.clear()
                        useCache = false
                    } else {
                        mHttpResults.clear()
                    }
                    mHttpResults.add(response)
                }
                if (mHttpResults.isNotEmpty()) {
                    // Only the newest page is cached. A page of one or two items is stored as it
                    // is. A longer page stores its last item and then its second-to-last, so
                    // [A,B,C,D] saves [D,C].
                    val list = mHttpResults[mHttpResults.size - 1].statuses
                    doAsync {
                        if (list != null && list.isNotEmpty()) {
                            if (list.size <= 2) {
                                CacheManager.getInstance().addData("key_commend_cache", list)
                            } else {
                                val list2 = ArrayList<Status>()
                                list2.add(list[list.size - 1])
                                list2.add(list[list.size - 2])
                                CacheManager.getInstance().addData("key_commend_cache", list2)
                            }
                        }
                    }
                }
                // The next load-more sends the cursor from this page.
                cursor = response.cursor!!
            }
            // Callbacks run even for a null response, which stores nothing.
            callbacks.forEach {
                it.onNext.invoke(response, isLoadMore)
            }
            // The flag is cleared after the first success and the time is saved, so instances
            // created within the next eight hours request with 0.
            if (resetState == 1) {
                resetState = 0
                PreferenceUtil.putLong("key_recommend_last_reset_time", System.currentTimeMillis())
            }
        }, { it: ApiException ->
            if (callbacks.isNotEmpty()) {
                // Only the first callback is told about errors.
                callbacks.first().onError.invoke(it, isLoadMore)
            }
        })
    }

    /**
     * Puts a new page holding the pushed lid in front of all stored pages; lid 0 is ignored.
     */
    fun addPushItem(lid: Long) {
        if (lid == 0L) {
            return
        }
        val item: Status
        if (lid == currentStatus?.lid) {
            item = currentStatus!!
        } else {
            item = Status()
            item.lid = lid
            item.source = "push"
        }
        val response = StatusListResponse()
        response.statuses = ArrayList()
        response.statuses?.add(item)
        // The current first page's items are added after the pushed one, and a duplicate of the
        // pushed item is dropped. Pushing X onto first page [Y,Z] gives [X,Y,Z], while first page
        // [Y,X] gives [Y,X].
        if (mHttpResults.isNotEmpty()) {
            val list = response.statuses
            if (list != null) {
                list.removeAll(mHttpResults[0].statuses!!)
                list.addAll(mHttpResults[0].statuses!!)
            }
        }
        mHttpResults.add(0, response)
    }

    fun updateStatus(status: Status) {
        currentStatus = status
        // Replaces each stored entry whose lid matches with status, across all pages.
        val mutableListOf = mHttpResults.mapNotNull { it.statuses }
        mutableListOf.forEach { list ->
            list.forEach { item ->
                if (item.lid == status.lid) {
                    list[list.indexOf(item)] = status
                }
            }
        }
    }
}
