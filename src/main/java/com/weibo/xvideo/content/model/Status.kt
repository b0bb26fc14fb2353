/*
 * Short-video record whose fields Gson fills from JSON: like and comment state, video, music,
 * challenge, topics, source, webp, sid and author. All fields are mutable. Identity depends only
 * on lid, through equals and hashCode.
 */
package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.module.login.User
import java.io.Serializable

class Status : Serializable {

    @SerializedName("lid")
    var lid = 0L
    @SerializedName("is_like")
    var isLike = false
    @SerializedName("like_count")
    var likeCount = 0
    @SerializedName("comment_count")
    var commentCount = 0
    @SerializedName("video")
    var video: Video? = null
    @SerializedName("music")
    var music: VideoDraftMusic? = null
    @SerializedName("challenge")
    var challenge: Challenge? = null
    @SerializedName("topics")
    var topics: ArrayList<Topic>? = null
    @SerializedName("source")
    var source: String? = null
    @SerializedName("webp")
    var webp: String? = null
    @SerializedName("sid")
    var sid = ""
    @SerializedName("user")
    var user = User()

    /**
     * Two instances with the same lid are equal even when isLike, likeCount or any other field
     * differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Status) return false
        return this.lid == other.lid
    }

    /**
     * Built from lid alone so it matches equals. Changing lid after adding the object to a hash
     * set or map makes that entry unreachable.
     */
    override fun hashCode(): Int {
        return lid.hashCode()
    }

    companion object
}
