package com.weibo.xvideo.content.module.video

import android.arch.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.CommentListResponse

/**
 * What the segments of one video page share: the status and the comments loaded so far, paged by
 * [cursor] ("-1" before the first page). Each loaded page is appended to [comments] and handed to
 * every registered [CommentDataChange].
 */
class VideoDetailData(val status: Status) : IData {

    /**
     * Comments of every page loaded, in load order; only appended here.
     */
    val comments = ArrayList<Comment>()
    var cursor = "-1"
        private set
    var hasMore = true
        private set
    private var loading = false
    private val listeners = ArrayList<CommentDataChange>()

    fun addCommentDataChange(listener: CommentDataChange) {
        // Adding the same listener twice keeps one entry, so it is called once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeCommentDataChange(listener: CommentDataChange) {
        listeners.remove(listener)
    }

    /** Loads the next page of comments; a request already under way is not repeated. */
    fun loadComments(owner: LifecycleOwner?) {
        // Guards against double paging. loading clears on success, on an empty answer and on
        // error, so a failed page can be asked for again.
        if (loading) return
        loading = true
        ApiManager.api.getCommentList(status.lid, cursor, PAGE_COUNT)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<CommentListResponse>(owner, { data ->
                    loading = false
                    if (data != null) {
                        comments.addAll(data.comments)
                        // A null next cursor becomes "0".
                        cursor = data.nextCursor ?: "0"
                        hasMore = data.hasNextPage
                        // A copy is walked, so a listener may remove itself while being called.
                        listeners.toList().forEach { it.commentDataChangeSuccess(data) }
                    } else {
                        // A success with no body is reported as a failure.
                        listeners.toList().forEach { it.commentDataChangeFailed() }
                    }
                }, {
                    loading = false
                    listeners.toList().forEach { it.commentDataChangeFailed() }
                }))
    }

    interface CommentDataChange {
        fun commentDataChangeSuccess(data: CommentListResponse)
        fun commentDataChangeFailed()
    }

    companion object {
        const val PAGE_COUNT = 20
    }
}
