/*
 * Holds the init reply: a file token, read from either the fileToken or the filetoken key, and a
 * length.
 */
package com.weibo.xvideo.base.module.publish.entity

import com.google.gson.annotations.SerializedName

data class UploadInitEntity(
    @SerializedName(value = "fileToken", alternate = ["filetoken"])
    val fileToken: String,
    @SerializedName("length")
    val length: Long
)
