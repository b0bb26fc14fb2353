/*
 * Holds the sound state of a video draft: the path of the trimmed audio file, an lid value and the
 * selected Music, all nullable and serializable through Gson and Java serialization.
 */
package com.weibo.xvideo.base.module.draft

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Music
import java.io.Serializable

class VideoDraftSound : Serializable {

    /**
     * 剪音后生成音频所在的文件路径
     */
    @SerializedName("musicCutPath")
    var musicCutPath: String? = null

    @SerializedName("lid")
    var lid: Long? = null

    @SerializedName("music")
    var music: Music? = null

    companion object {

        private const val serialVersionUID = 42L
    }
}
