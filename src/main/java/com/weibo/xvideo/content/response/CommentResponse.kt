/*
 * Reply that carries one optional comment plus the statuses list inherited from StatusListBase.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.model.Comment

class CommentResponse(
        @SerializedName("comment")
        val comment: Comment? = null
) : StatusListBase()
