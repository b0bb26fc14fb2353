/*
 * Holds a single comment under "comment", null when absent, plus the "statuses" list inherited
 * from StatusListResponse.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.data.entity.Comment

class CommentResponse(
    @SerializedName("comment")
    val comment: Comment? = null
) : StatusListResponse()
