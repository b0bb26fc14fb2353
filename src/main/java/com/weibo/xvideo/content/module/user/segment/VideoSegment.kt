/*
 * Keeps the statuses loaded by a list data source in step with app events, and drives its paging.
 * bindDataSource gets the source from DataSourceFactory under a userId and sourceType key. The
 * event handlers then edit the Status objects in the source's loaded StatusListResponse pages in
 * place. onDestroy releases the source under the same key. Until bindDataSource runs, every other
 * call is a no-op or returns an empty or null result.
 */
package com.weibo.xvideo.content.module.user.segment

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.content.data.entity.Status
import com.weibo.xvideo.content.data.event.AttentionEvent
import com.weibo.xvideo.content.data.event.DeleteStatusEvent
import com.weibo.xvideo.content.data.event.PraiseEvent
import com.weibo.xvideo.content.data.response.StatusListResponse
import com.weibo.xvideo.content.manager.video.BaseListDataSource
import com.weibo.xvideo.content.manager.video.Callback
import com.weibo.xvideo.content.manager.video.DataSourceFactory

open class VideoSegment(activity: BaseActivity, fragment: BaseFragment) : BaseSegment<IData>(activity, fragment) {
    /**
     * These flags are set to true by refresh and loadMore; nothing in this class sets them back to
     * false.
     */
    var refreshing: Boolean = false
    var loadingMore: Boolean = false
    var hasMore: Boolean = false
    private var dataSource: BaseListDataSource<out StatusListResponse>? = null
    private var callback: Callback<in StatusListResponse>? = null
    private var sourceType: Int = 3
    private var userId: String? = null
    /**
     * Keeps userId and sourceType so that onDestroy can release the same factory entry that create
     * was given.
     */
    fun bindDataSource(userId: String?, sourceType: Int, callback: Callback<in StatusListResponse>?) {
        this.userId = userId
        this.sourceType = sourceType
        this.callback = callback
        this.dataSource = DataSourceFactory.create(mActivity, userId, sourceType, false, callback)
    }

    /**
     * remove matches by equals and drops at most one occurrence from each loaded page.
     */
    fun onDeleteStatusEvent(event: DeleteStatusEvent) {
        dataSource?.data?.map(StatusListResponse::statuses)
            ?.filterNotNull()
            ?.forEach {
                it.remove(event.status)
            }
    }

    fun onAttentionEvent(event: AttentionEvent) {
        // Every status by the user of the event follows it, whoever the list is bound to (a liked
        // list holds others' statuses).
        dataSource?.data?.map(StatusListResponse::statuses)
            ?.filterNotNull()
            ?.flatMap {
                it
            }
            ?.forEach {
                if (event.user.id == it.user.id) {
                    it.user.following = event.user.following
                    it.user.followingCount = event.user.followingCount
                }
            }
    }

    /**
     * Matches by Status equality, not id. The like flag comes from the event and the count from
     * the event's own status.
     */
    fun onPraiseEvent(event: PraiseEvent) {
        dataSource?.data?.map(StatusListResponse::statuses)
            ?.filterNotNull()
            ?.flatMap {
                it
            }
            ?.forEach {
                if (event.status == it) {
                    it.like = event.praise
                    it.likeCount = event.status.likeCount
                }
            }
    }

    /**
     * Matches by lid, so every loaded status that shares the draft's lid gets the new music.
     */
    fun onDraftSoundEvent(event: VideoDraftSound) {
        dataSource?.data?.map(StatusListResponse::statuses)
            ?.filterNotNull()
            ?.flatMap {
                it
            }
            ?.forEach {
                if (event.lid == it.lid) {
                    it.music = event.music
                }
            }
    }

    /**
     * Returns a new list of the loaded statuses, page by page in source order. It is empty when no
     * source is bound.
     */
    fun getAllStatuses(): ArrayList<Status> {
        val all = arrayListOf<Status>()
        dataSource?.data?.map(StatusListResponse::statuses)
            ?.filterNotNull()
            ?.forEach {
                all.addAll(it)
            }
        return all
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback before clearing the field, because removeCallback needs the stored
        // instance.
        callback?.let {
            dataSource?.removeCallback(it)
        }
        callback = null
        DataSourceFactory.release(userId, sourceType)
    }

    fun loadMore() {
        loadingMore = true
        dataSource?.request(false)
    }

    fun refresh() {
        refreshing = true
        dataSource?.request(true)
    }

    /**
     * Returns null when no source is bound.
     */
    fun canLoadMore() = dataSource?.canLoadMore()
}
