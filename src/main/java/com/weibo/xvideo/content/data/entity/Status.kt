/*
 * Gson-mapped, Serializable record of one feed item that bundles the poster, an optional video,
 * music and challenge, and the like and comment counts. Its identity is the numeric lid alone, so
 * two instances with different sid values or counts still compare equal and hash alike.
 */
package com.weibo.xvideo.content.data.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.module.login.User
import java.io.Serializable

class Status : Serializable {
        @SerializedName("lid")
        var lid: Long = 0L
        @SerializedName("sid")
        var sid: String = ""
        @SerializedName("source")
        var source: String? = null
        @SerializedName("like_count")
        var likeCount: Int = 0
        @SerializedName("is_like")
        var isLike: Boolean = false
        @SerializedName("user")
        var user: User = User()
        @SerializedName("video")
        var video: Video? = null
        @SerializedName("comment_count")
        var commentCount: Int = 0
        @SerializedName("music")
        var music: VideoDraftMusic? = null
        @SerializedName("challenge")
        var challenge: Challenge? = null
        @SerializedName("webp")
        var webp: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The smart cast from `!is` lets the next line read other.lid; any non-Status, including
        // null, returns false.
        other !is Status && return false
        return lid == other.lid
    }

    override fun hashCode(): Int {
        return lid.hashCode()
    }

    /**
     * Prints only lid and user and leaves out the other fields.
     */
    override fun toString(): String {
        return "Status(lid=$lid, user=$user)"
    }

    companion object {
        private const val serialVersionUID = 42L
    }
}
