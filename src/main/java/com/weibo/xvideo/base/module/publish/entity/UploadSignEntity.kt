/*
 * Holds the signing reply for an upload: ssig, project, content type and expiry time, with the
 * expiry kept as the string sent.
 */
package com.weibo.xvideo.base.module.publish.entity

import com.google.gson.annotations.SerializedName

data class UploadSignEntity(
    @SerializedName("ssig")
    val ssig: String,
    @SerializedName("project")
    val project: String,
    @SerializedName("content_type")
    val contentType: String,
    @SerializedName("expires_time")
    val expiresTime: String
)
