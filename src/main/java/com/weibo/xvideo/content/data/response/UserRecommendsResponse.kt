/*
 * Gson model for a page of recommended users, read from the "users" array.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.base.module.login.User

data class UserRecommendsResponse(
    @SerializedName("users")
    val users: List<User>
) : ListResponse()
