/*
 * Holds one push message that Gson maps to and from the JSON keys title, description, scheme,
 * target and image. Every field is nullable and starts null. SinaPushReceiver fills one from a
 * parsed notice.
 */
package com.weibo.xvideo.base.module.push.payload

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.push.Target

class PushMessage {
    @SerializedName("title")
    var title: String? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("scheme")
    var scheme: String? = null
    @SerializedName("target")
    var target: Target? = null
    @SerializedName("image")
    var image: String? = null
    /**
     * Builds a one-line debug string listing every field and printing null for unset ones, e.g.
     * PushMessage[title=Hi, description=null, ...].
     */
    override fun toString(): String {
        val sb = StringBuilder("PushMessage[")
                .append("title=").append(title)
                .append(", description=").append(description)
                .append(", scheme=").append(scheme)
                .append(", target=").append(target)
                .append(", image=").append(image)
                .append("]")
        return sb.toString()
    }
}
