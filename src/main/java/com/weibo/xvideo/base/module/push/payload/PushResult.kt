/*
 * Gson model of a push operation result, read from the keys result, errmsg and errno and filled
 * only through private setters.
 */
package com.weibo.xvideo.base.module.push.payload

import com.google.gson.annotations.SerializedName

class PushResult {
    @SerializedName("result")
    var success: Boolean = false
        private set
    @SerializedName("errmsg")
    var errorMessage: String? = null
        private set
    @SerializedName("errno")
    var errorCode: Int = 0
        private set
}
