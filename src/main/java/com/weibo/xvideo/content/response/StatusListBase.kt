/*
 * Open base that adds an optional statuses list to CursorPage; CommentResponse, TopicResponse and
 * UserResponse extend it.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.Status
import java.util.ArrayList

open class StatusListBase : CursorPage() {
    /**
     * 微博列表
     */
    @SerializedName("statuses")
    var statuses: ArrayList<Status>? = null
}
