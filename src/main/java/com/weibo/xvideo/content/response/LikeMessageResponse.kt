package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.Like
import java.util.ArrayList

/**
 * Description:点赞消息返回类
 */
data class LikeMessageResponse(
        @SerializedName("likes")
        val likes: ArrayList<Like>
) : CursorPage()
