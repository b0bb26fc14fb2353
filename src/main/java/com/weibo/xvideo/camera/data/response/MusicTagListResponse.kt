/*
 * Adds a "tags" array to the music list response, so one payload holds both musics and tags.
 */
package com.weibo.xvideo.camera.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.camera.data.entity.MusicTag

import java.io.Serializable

class MusicTagListResponse : MusicListResponse(), Serializable {

    @SerializedName("tags")
    var tags = arrayListOf<MusicTag>()

}
