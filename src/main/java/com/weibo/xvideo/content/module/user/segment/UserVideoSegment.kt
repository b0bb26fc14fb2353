/*
 * Wraps a cached, paged video source chosen by keyword and page size. loadVideos must come first;
 * until then every loader call is a no-op. The loaded pages are exposed flattened by getVideos,
 * and delete, follow and like events change the cached Status objects in place. onTeardown removes
 * the callback and releases the source.
 */
package com.weibo.xvideo.content.module.user.segment

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.event.DeleteStatusEvent
import com.weibo.xvideo.content.event.PraiseEvent
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusListBase

open class UserVideoSegment(activity: BaseActivity, fragment: BaseFragment): BaseSegment<IData>(activity, fragment){
    private var loader: BaseVideoSource<out StatusListBase>? = null

    private var keyword: String? = null

    private var callback: VideoCallback<in StatusListBase>? = null

    /**
     * onTeardown uses this value too, so the default is what gets released if loadVideos never
     * ran.
     */
    private var pageSize: Int = 3

    var isPendingInit: Boolean = false

    /**
     * This flag and isRefreshing are set by loadMore and refresh, and nothing in this class clears
     * them.
     */
    var isLoadingMore: Boolean = false

    var isRefreshing: Boolean = false

    fun loadVideos(keyword: String?, pageSize: Int, callback: VideoCallback<in StatusListBase>?) {
        this.keyword = keyword
        this.pageSize = pageSize
        this.callback = callback
        // The source is cached by keyword and page size; onTeardown releases it with the same pair,
        // so both must stay in step.
        this.loader = VideoSourceManager.obtainSourceCached(mActivity, this.keyword, pageSize, false, callback)
    }

    fun onVideoRemoved(event: DeleteStatusEvent) {
        loader?.videoList?.mapNotNull { it.statuses }?.forEach {
            // Removes the status from every page that holds it, matching by Status equality.
            it.remove(event.status)
        }
    }

    fun onUserUpdated(event: AttentionEvent) {
        // Every status by the changed user follows it, also in a list of others' statuses (likes).
        loader?.videoList?.mapNotNull { it.statuses }?.flatMap { it }?.forEach {
            if (event.user.id == it.user.id) {
                it.user.following = event.user.following
                it.user.followingCount = event.user.followingCount
            }
        }
    }

    fun onVideoUpdated(event: PraiseEvent) {
        loader?.videoList?.mapNotNull { it.statuses }?.flatMap { it }?.forEach {
            if (event.status == it) {
                // Only the like flag and count are copied from the event's status; other fields
                // keep their cached values.
                it.isLike = event.praise
                it.likeCount = event.status.likeCount
            }
        }
    }

    fun getVideos(): ArrayList<Status> {
        // A new list in page order, so changing it leaves the source's pages untouched.
        val videos = ArrayList<Status>()
        loader?.videoList?.mapNotNull { it.statuses }?.forEach {
            videos.addAll(it)
        }
        return videos
    }

    override fun onTeardown() {
        super.onTeardown()
        // Removing the callback first means the released source no longer reports to this segment.
        callback?.let { loader?.removeCallback(it) }
        callback = null
        VideoSourceManager.releaseSource(keyword, pageSize)
    }

    fun loadMore() {
        isLoadingMore = true
        // false asks for the next page and true (in refresh) reloads from the start.
        loader?.request(false)
    }

    fun refresh() {
        isRefreshing = true
        loader?.request(true)
    }

    fun hasMore(): Boolean? {
        // Null rather than false when no source is loaded.
        return loader?.hasMore()
    }
}
