/*
 * Paged user reply holding two lists, one read from "users" and one from "likes", both declared
 * non-null.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.base.module.login.User

data class UserListResponse(
        @SerializedName("users")
        val users: List<User>,
        @SerializedName("likes")
        val likes: List<User>
) : CursorPage()
