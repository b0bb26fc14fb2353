package com.weibo.xvideo.base.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A challenge a video can join: one that exists has an id; a new one has only a title and desc.
 */
class Challenge : Serializable {
    /**
     * Gson maps JSON "cha_id" here. Null marks a challenge that does not exist yet.
     */
    @SerializedName("cha_id")
    var id: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("desc")
    var desc: String? = null
    /**
     * The number of videos in the challenge.
     */
    @SerializedName("total")
    var total: String? = null
    /** The search words that found it, highlighted in its title. */
    var keyword: String? = null
}
