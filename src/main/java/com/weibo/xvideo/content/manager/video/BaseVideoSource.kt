/*
 * Holds the shared state of a paged video feed: the pages loaded so far, the cursor for the next
 * request, and the callbacks told of results. A subclass's request() fetches with lastId and
 * subscribes the subscriber from createSubscriber, whose success path stores the page and moves
 * the cursor before notifying callbacks.
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import android.support.v4.util.ArraySet
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber

abstract class BaseVideoSource<T : CursorPage>(private val mOwner: LifecycleOwner, callback: VideoCallback<T>?) : IDataSource {
    /**
     * Cursor sent with the next request: "-1" starts from the top, and a nextCursor of "0" means
     * no further pages.
     */
    protected var lastId: String = "-1"
    protected val items: ArrayList<T> = ArrayList()
    /**
     * A set, so adding the same callback twice registers it once.
     */
    protected val callbacks = ArraySet<VideoCallback<T>>()

    val videoList: ArrayList<T> get() = items

    init {
        if (callback != null) {
            addCallback(callback)
        }
    }

    fun addCallback(callback: VideoCallback<T>) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: VideoCallback<T>) {
        callbacks.remove(callback)
    }

    fun hasMore(): Boolean {
        return lastId != "0"
    }

    open fun reset() {
        lastId = "-1"
        items.clear()
        // Callbacks are dropped too, so a reset source reports to nobody until addCallback is
        // called again.
        callbacks.clear()
    }

    protected open fun createSubscriber(isLoadMore: Boolean): HttpResultSubscriber<T> {
        return HttpResultSubscriber(mOwner, {
            if (it != null) {
                if (isLoadMore) {
                    items.add(it)
                } else {
                    items.clear()
                    items.add(it)
                }
                lastId = it.nextCursor!!
            }
            callbacks.forEach { callback -> callback.onSuccess(it, isLoadMore) }
        }, {
            // 失败只通知最后注册的回调
            if (callbacks.isNotEmpty()) {
                callbacks.last().onFailed(it, isLoadMore)
            }
        })
    }
}
