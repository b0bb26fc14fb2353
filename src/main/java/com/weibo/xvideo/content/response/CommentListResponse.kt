package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.Comment
import java.util.ArrayList

/**
 * Description: 评论信息返回类
 */
data class CommentListResponse(
        @SerializedName("comments")
        val comments: ArrayList<Comment>
) : CursorPage()
