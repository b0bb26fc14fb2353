/*
 * Gson model for one page of comments, read from the "comments" array into an ArrayList that
 * callers can append to or edit in place.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.content.data.entity.Comment

data class CommentListResponse(
    @SerializedName("comments")
    val comments: ArrayList<Comment>
) : ListResponse()
