package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User

/**
 * @property user 最新用户
 * @property total 全部新增数
 * @property newNum 新增数量
 */
class NoticeSummary {
    /**
     * Gson fills user from "user", "newest_like" or "newest_follower", whichever key the payload
     * carries.
     */
    @SerializedName(value = "user", alternate = ["newest_like", "newest_follower"])
    val user: User? = null
    @SerializedName(value = "total")
    val total: Int = 0
    @SerializedName(value = "new_num")
    val newNum: Int = 0
}
