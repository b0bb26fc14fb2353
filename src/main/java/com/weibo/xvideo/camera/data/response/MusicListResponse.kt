/*
 * Gson-mapped list response that carries "musics" on top of ListResponse; it is open so tag
 * responses can extend it.
 */
package com.weibo.xvideo.camera.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.data.response.ListResponse

import java.io.Serializable

open class MusicListResponse : ListResponse(), Serializable {

    @SerializedName("musics")
    var musics = arrayListOf<Music>()

}
