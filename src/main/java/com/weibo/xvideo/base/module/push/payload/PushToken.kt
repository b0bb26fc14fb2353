/*
 * Carries the outcome of a push registration: a regId on success, or a code and msg on failure,
 * plus the target. SinaPushReceiver builds both kinds and passes them to onRegister.
 */
package com.weibo.xvideo.base.module.push.payload

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.module.push.Target

 class PushToken {
    @SerializedName("regId")
    var regId: String? = null
    @SerializedName("target")
    var target: Target? = null
    /**
     * Stays 0 unless a failed channel switch copies its result code in.
     */
    @SerializedName("code")
    var code: Long = 0
    @SerializedName("msg")
    var msg: String? = null
    override fun toString(): String {
        val sb = StringBuilder("Token[")
                .append("regId=").append(regId)
                .append(", target=").append(target)
                .append(", code=").append(code)
                .append(", msg=").append(msg)
                .append("]")
        return sb.toString()
    }
}
