package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge

/**
 * Adds the challenge to the inherited statuses list, read from one response.
 */
class ChallengeResponse : StatusListResponse() {
    @SerializedName("challenge")
    val challenge: Challenge? = null
}
