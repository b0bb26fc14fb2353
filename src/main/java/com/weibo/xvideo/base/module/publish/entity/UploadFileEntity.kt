/*
 * Parses a file upload reply that keeps the WeiboError fields and adds a file id and a success
 * flag.
 */
package com.weibo.xvideo.base.module.publish.entity

import android.text.TextUtils

import com.google.gson.annotations.SerializedName

class UploadFileEntity : WeiboError() {

    @SerializedName("fid")
    var fid: String? = null
        private set
    @SerializedName("succ")
    private var succeeded: Boolean? = null

    /**
     * This reads as (succeeded ?: false) || fid non-empty, so a reply with no succ but fid "a1" is
     * a success, while succ false with no fid is not.
     */
    val isUploadSuccess: Boolean
        get() = succeeded ?: false || !TextUtils.isEmpty(fid)
}
