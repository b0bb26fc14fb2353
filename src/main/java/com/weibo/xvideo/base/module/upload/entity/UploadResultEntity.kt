/*
 * Gson-mapped upload result; absent fields keep succ false and fid empty.
 */
package com.weibo.xvideo.base.module.upload.entity

import com.google.gson.annotations.SerializedName

class UploadResultEntity : BaseEntity() {
    @SerializedName("succ")
    var succ = false
    @SerializedName("fid")
    var fid: String = ""
}
