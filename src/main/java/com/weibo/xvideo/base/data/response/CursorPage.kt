/*
 * Carries the cursor for paged responses; hasNextPage is false when next_cursor is null, empty or
 * "0".
 */
package com.weibo.xvideo.base.data.response

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

open class CursorPage {

    @SerializedName("next_cursor")
    var nextCursor: String? = null

    val hasNextPage: Boolean
        get() = !TextUtils.isEmpty(nextCursor) && "0" != nextCursor

    companion object

}
