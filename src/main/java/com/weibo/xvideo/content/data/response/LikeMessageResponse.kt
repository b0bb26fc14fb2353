/*
 * Gson model for a page of like messages, read from the "likes" array into an ArrayList.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.content.data.entity.Likes

data class LikeMessageResponse(
    @SerializedName("likes")
    val likes: ArrayList<Likes>
): ListResponse()
