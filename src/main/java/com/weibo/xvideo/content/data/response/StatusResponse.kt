/*
 * Wraps a single Status under "status", without the ListResponse base the other files use.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.data.entity.Status

data class StatusResponse(
    @SerializedName("status")
    val status: Status
)
