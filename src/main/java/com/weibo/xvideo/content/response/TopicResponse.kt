/*
 * Topic reply with the topic, an optional demo status, and the inherited statuses list with
 * paging.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.model.Topic

class TopicResponse(
        @SerializedName("topic")
        val topic: Topic
) : StatusListBase() {
    @SerializedName("demo")
    val demo: Status? = null
}
