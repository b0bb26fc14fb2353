/*
 * Music tag read by Gson from id, name, cover_default and cover keys.
 */
package com.weibo.xvideo.camera.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MusicTag(
    @SerializedName("id")
    var id: String,
    @SerializedName("name")
    var name: String,
    @SerializedName("cover_default")
    var coverDefault: String,
    @SerializedName("cover")
    var cover: String) : Serializable {

    companion object {
        /**
         * A fixed serialVersionUID keeps Java serialization of MusicTag consistent while its
         * fields stay compatible.
         */
        private const val serialVersionUID: Long = 42
    }
}
