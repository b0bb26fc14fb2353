/*
 * Base for paged list sources. It holds the pages received so far, the paging cursor and a set of
 * callbacks, and builds the subscriber that subclasses pass to their requests. A fresh load
 * replaces the items and a load-more appends to them. Each response's cursor becomes the cursor
 * for the next request, and canLoadMore reports false once that cursor is "0".
 */
package com.weibo.xvideo.content.manager.video

import android.arch.lifecycle.LifecycleOwner
import android.support.v4.util.ArraySet
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber

abstract class BaseListDataSource<T: ListResponse>(private val mOwner: LifecycleOwner,
                                                   callback: Callback<T>?): IDataSource{

    /**
     * "-1" is the starting cursor that a fresh load sends.
     */
    protected var cursor: String = "-1"

    protected val items: ArrayList<T> = ArrayList()
    protected val callbacks = ArraySet<Callback<T>>()

    init {
        callback?.let { addCallback(it) }
    }

    fun addCallback(callback: Callback<T>) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback<T>) {
        callbacks.remove(callback)
    }

    protected open fun getSubscriber(isLoadMore: Boolean): HttpResultSubscriber<T> = HttpResultSubscriber<T>(mOwner, { response ->
        response?.let {
            if (isLoadMore) {
                items += it
            } else {
                items.clear()
                items += it
            }
            // Throws if a non-null response carries a null cursor.
            cursor = it.cursor!!
        }
        // Callbacks are notified even when the response is null, so they must handle a null value.
        callbacks.forEach {
            it.onSuccess(response, isLoadMore)
        }
    }, {
        if (callbacks.isNotEmpty()) {
            // Only the first callback in the set hears about a failure.
            callbacks.first().onFailed(it, isLoadMore)
        }
    })

    fun getData(): ArrayList<T> = items

    fun canLoadMore() = cursor != "0"

    open fun reset() {
        cursor = "-1"
        items.clear()
        // Callbacks are also cleared, so holders must add theirs again after a reset.
        callbacks.clear()
    }

}
