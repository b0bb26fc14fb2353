/*
 * Gson model of a polling reply that bundles the current user, notice counts, push settings and
 * two flags; any field missing from the reply keeps the default set here.
 */
package com.weibo.xvideo.base.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.base.module.login.User

class PollingResponse {
        @SerializedName("user")
        val user: User? = null
        @SerializedName("new_notice")
        val newNotice: NoticeNumber? = null
        @SerializedName("setting_push")
        val settingPush: SettingPush? = null
        @SerializedName("timeline_selected")
        val timelineSelected: Int = 1
        @SerializedName("mobile_binding")
        val mobileBinding: Boolean? = false

    companion object

    /**
     * Push switches, each false unless the reply sets it to true.
     */
    class SettingPush {
            @SerializedName("re_praise")
            val rePraise: Boolean = false
            @SerializedName("re_comment")
            val reComment: Boolean = false
            @SerializedName("re_pub_follow")
            val rePubFollow: Boolean = false
    }
}
