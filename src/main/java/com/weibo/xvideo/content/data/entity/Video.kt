/*
 * Gson-mapped, Serializable description of a video and its cover image. Kotlin callers must pass
 * url and imageUrl, which have no defaults, while the dimensions and duration fall back to zero.
 */
package com.weibo.xvideo.content.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Video(
        @SerializedName("video_hd")
        var url: String,
        @SerializedName("video_width")
        var width: Float = 0f,
        @SerializedName("video_height")
        var height: Float = 0f,
        @SerializedName("video_duration")
        var duration: Int = 0,
        @SerializedName("image_url")
        var imageUrl: String,
        @SerializedName("image_height")
        var imageHeight: Float = 0f,
        @SerializedName("image_width")
        var imageWidth: Float = 0f
) : Serializable {

    companion object {
        private const val serialVersionUID = 42L
    }
}
