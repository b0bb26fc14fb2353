/*
 * Gson-mapped paged list of topics; the topics list itself may be null.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.Topic

data class TopicListResponse(
        @SerializedName("topics")
        val topics: List<Topic>?
) : CursorPage()
