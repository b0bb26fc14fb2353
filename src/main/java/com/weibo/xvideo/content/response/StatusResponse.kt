/*
 * Reply that wraps a single status under the "status" key, with no paging.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.content.model.Status

data class StatusResponse(
        @SerializedName("status")
        val status: Status
)
