package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @property url 视频url
 * @property width 视频宽度
 * @property height 视频高度
 * @property duration 总时长（单位：毫秒）
 * @property imageUrl 封面图
 * @property imageHeight 封面图高度
 * @property imageWidth 封面图宽度
 */
data class Video(
    @SerializedName("video_hd")
    val url: String = "",
    @SerializedName("video_width")
    val width: Float = 0f,
    @SerializedName("video_height")
    val height: Float = 0f,
    @SerializedName("video_duration")
    val duration: Int = 0,
    @SerializedName("image_url")
    val imageUrl: String = "",
    @SerializedName("image_height")
    val imageHeight: Float = 0f,
    @SerializedName("image_width")
    val imageWidth: Float = 0f
): Serializable {

    /**
     * Empty companion lets extension functions be declared on Video's companion elsewhere.
     */
    companion object
}
