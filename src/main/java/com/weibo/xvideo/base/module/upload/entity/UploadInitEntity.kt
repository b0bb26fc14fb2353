/*
 * Gson-mapped upload init response: a file token, read from either "fileToken" or "filetoken",
 * plus a length.
 */
package com.weibo.xvideo.base.module.upload.entity

import com.google.gson.annotations.SerializedName

data class UploadInitEntity(@SerializedName(value = "fileToken", alternate = ["filetoken"]) val fileToken: String,
                            @SerializedName(value = "length") val length: Long) : BaseEntity()
