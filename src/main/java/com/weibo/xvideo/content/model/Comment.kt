/*
 * Serializable comment record mapped from JSON by Gson, with the server key cid stored as id and
 * created_at kept as the raw time string.
 */
package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User
import java.io.Serializable

data class Comment(
    @SerializedName("lid")
    var lid: Long,
    @SerializedName("created_at")
    var time: String,
    @SerializedName("text")
    var text: String,
    @SerializedName("source")
    var source: String,
    @SerializedName("sid")
    var sid: String,
    @SerializedName("cid")
    var id: String,
    @SerializedName("reply_comment_id")
    var replyCommentId: String,
    @SerializedName("user")
    var user: User,
    @SerializedName("reply")
    var reply: Boolean = false
): Serializable {
    companion object {
        /**
         * A fixed serialVersionUID keeps Java-serialized comments readable across builds while the
         * fields stay compatible.
         */
        private const val serialVersionUID = 42L
    }
}
