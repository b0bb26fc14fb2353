/*
 * Holds a single user under "user", null when absent, next to the inherited statuses list.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

class UserResponse(
    @SerializedName("user")
    val user: User? = null
) : StatusListResponse()
