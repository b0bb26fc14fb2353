/*
 * Gson-mapped notice summary: one user plus total and new counts.
 */
package com.weibo.xvideo.content.data.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

class NoticeUser {
    /**
     * Any of these keys fills user; if several are present, the last one read wins.
     */
    @SerializedName(value = "user", alternate = ["newest_like", "newest_follower"])
    val user: User? = null
    @SerializedName("total")
    val total: Int = 0
    @SerializedName("new_num")
    val newNum: Int = 0
}
