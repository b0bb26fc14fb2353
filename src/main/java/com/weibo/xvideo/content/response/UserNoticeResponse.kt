/*
 * Gson reads a user, new notice data and push settings into this class; each field starts null and
 * stays null when its key is absent.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.data.entity.NoticeNumber

class UserNoticeResponse {
    @SerializedName("user")
    val user: User? = null
    @SerializedName("new_notice")
    val newNotice: NoticeNumber? = null
    @SerializedName("setting_push")
    val settingPush: PushSetting? = null

    /**
     * Parsed from the nested setting_push object.
     */
    class PushSetting {
        @SerializedName("re_praise")
        val rePraise: Boolean? = null
        @SerializedName("re_comment")
        val reComment: Boolean? = null
    }
}
