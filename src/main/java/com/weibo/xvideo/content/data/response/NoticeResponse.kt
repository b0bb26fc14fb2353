/*
 * Gson model for a notices page: the "notices" list plus two optional NoticeUser summaries, one
 * for followers and one for likes. Either summary is null when its key is missing.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.content.data.entity.Notice
import com.weibo.xvideo.content.data.entity.NoticeUser

data class NoticeResponse(
    @SerializedName("followers")
    val followers: NoticeUser? = null,
    @SerializedName("likes")
    val likes: NoticeUser? = null,
    @SerializedName("notices")
    val notices: List<Notice>
) : ListResponse()
