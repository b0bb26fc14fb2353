/*
 * A notice message as Gson reads it: its time, its type and a body whose comment, feedback or push
 * part holds the content. The read state is the server's 0/1 flag. isUnread reads that flag, and
 * markRead sets it locally so the message shows as read without fetching it again.
 */
package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

class MessageData {
    @SerializedName("create_time")
    val createTime: String? = ""
    @SerializedName("type")
    val type: Int = 0
    @SerializedName("body")
    val body: Body? = null
    @SerializedName("is_read")
    private var isRead: Int = 0
    @SerializedName("source")
    private val source: String? = ""

    val isUnread: Boolean
        get() = isRead == 0

    fun markRead() {
        isRead = 1
    }

    /**
     * Any of the parts may be null, so a reader must check the one it needs.
     */
    class Body(
        @SerializedName("comment")
        val comment: NoticeComment? = null,
        @SerializedName("feedback")
        val feedback: Feedback? = null,
        @SerializedName("push")
        val push: Push? = null
    )

    class NoticeComment(
        @SerializedName("xcomment")
        val comment: Comment? = null,
        @SerializedName("image")
        val image: String? = null
    )

    class Feedback(
        @SerializedName("content")
        val content: String? = null,
        @SerializedName("user")
        val user: User? = null
    )

    class Push(
        @SerializedName("user")
        val user: User? = null,
        @SerializedName("content")
        val content: String? = null,
        @SerializedName("type")
        val type: Int = 0,
        @SerializedName("scheme")
        val scheme: String? = null,
        @SerializedName("image")
        val image: String? = null
    )
}
