/*
 * Open base for replies that carry an integer error_code and an error text; both stay null when
 * the reply leaves them out.
 */
package com.weibo.xvideo.base.module.publish.entity

import com.google.gson.annotations.SerializedName

open class WeiboError {

    @SerializedName("error_code")
    var errorCode: Int? = null
        private set

    @SerializedName("error")
    var error: String? = null
        private set
}
