/*
 * Adds a nullable challenge, read from "challenge", to what StatusListBase carries.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge

class ChallengeResponse : StatusListBase() {
    @SerializedName("challenge")
    val challenge: Challenge? = null
}
