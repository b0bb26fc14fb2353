package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

class Like(
    @SerializedName("id")
    private val id: Int,
    @SerializedName("create_time")
    val createTime: String,
    @SerializedName("lid")
    val lid: Long,
    @SerializedName("image")
    val image: String,
    @SerializedName("is_read")
    private val isRead: Int,
    @SerializedName("source")
    private val source: String,
    @SerializedName("user")
    val user: User
) {
    /**
     * The private id, isRead and source fields take part in equality, so a like changing only its
     * read flag becomes a different value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return other is Like
                && id == other.id
                && createTime == other.createTime
                && lid == other.lid
                && image == other.image
                && isRead == other.isRead
                && source == other.source
                && user == other.user
    }

    override fun hashCode(): Int {
        // Int fields are folded in directly without hashCode(), which yields the same value since
        // an Int hashes to itself.
        var result = id
        result = 31 * result + createTime.hashCode()
        // Long hashCode mixes high and low halves, so large lid values still affect the result.
        result = 31 * result + lid.hashCode()
        result = 31 * result + image.hashCode()
        result = 31 * result + isRead
        result = 31 * result + source.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "Like(id=$id, createTime=$createTime, lid=$lid, image=$image, isRead=$isRead, " +
                "source=$source, user=$user)"
    }
}
