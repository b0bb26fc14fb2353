/*
 * Reply with one optional user plus the inherited statuses list and paging.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

class UserResponse(
        @SerializedName("user")
        val user: User? = null
) : StatusListBase()
