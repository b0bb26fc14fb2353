/*
 * Music tag that Gson reads from the JSON keys id, name, cover_default and cover; it is
 * Java-serializable.
 */
package com.weibo.xvideo.camera.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MusicTag(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("cover_default")
    val coverDefault: String,
    @SerializedName("cover")
    val cover: String
) : Serializable {
    companion object
}
