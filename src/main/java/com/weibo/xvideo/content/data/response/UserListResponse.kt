/*
 * Gson model for a page of users; the list can come from either the "users" key or the "idols"
 * key.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.base.module.login.User

data class UserListResponse(
    @SerializedName(value = "users", alternate = ["idols"])
    val users: List<User>
) : ListResponse()
