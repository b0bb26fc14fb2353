/*
 * Notice reply with nullable follower and like summaries plus a list of notice messages, extending
 * CursorPage.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.MessageData
import com.weibo.xvideo.content.model.NoticeSummary

/**
 * Here the "likes" key holds a single NoticeSummary, unlike the Like list that LikeMessageResponse
 * reads from the same key.
 */
data class NoticeResponse(
        @SerializedName("followers")
        val followers: NoticeSummary?,
        @SerializedName("likes")
        val likes: NoticeSummary?,
        @SerializedName("notices")
        val notices: List<MessageData>
) : CursorPage()
