/*
 * Gson-mapped reply that holds a list of users under the "users" key and extends CursorPage.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.base.module.login.User

data class BlacklistResponse(
    @SerializedName("users")
    val users: List<User>
) : CursorPage()
