/*
 * Topic page result: the topic itself, an optional "demo" status, and the statuses list inherited
 * from StatusListResponse.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.data.entity.Status
import com.weibo.xvideo.content.data.entity.Topic

@Deprecated(message = "1.6开始不再有话题,目前保留为了防止推送/广告跳转")
class TopicResponse(
    @SerializedName("topic")
    val topic: Topic,
    @SerializedName("demo")
    val demo: Status? = null
) : StatusListResponse()
