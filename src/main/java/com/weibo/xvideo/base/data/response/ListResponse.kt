/*
 * Base class for paged list responses: it holds the server's next cursor along with a shared page
 * size and first cursor.
 */
package com.weibo.xvideo.base.data.response

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

open class ListResponse{
    @SerializedName("next_cursor")
    var cursor: String? = null

    /**
     * A null, empty or "0" cursor means the last page has been reached.
     */
    fun hasMore(): Boolean = !TextUtils.isEmpty(cursor) && "0" != cursor

    companion object {
        @JvmField
        val PAGE_COUNT = 20
        @JvmField
        val FIRST_CURSOR = "-1"
    }
}
