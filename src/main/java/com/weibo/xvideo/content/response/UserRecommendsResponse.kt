/*
 * Paged list of recommended users read from the "users" key, extending CursorPage.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.base.module.login.User

data class UserRecommendsResponse(
        @SerializedName("users")
        val users: List<User>
) : CursorPage()
