/*
 * Shared base for responses that carry a nullable, mutable "statuses" array; subclasses add one of
 * their own objects beside it.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.content.data.entity.Status

open class StatusListResponse : ListResponse() {
    @SerializedName("statuses")
    var statuses: ArrayList<Status>? = null
}
