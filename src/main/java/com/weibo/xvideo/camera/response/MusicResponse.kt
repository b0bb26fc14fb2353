/*
 * One cursor page of music items. musics is lateinit, so reading it before Gson fills it throws.
 */
package com.weibo.xvideo.camera.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.camera.model.ItemInfo
import java.io.Serializable
import java.util.ArrayList

class MusicResponse : CursorPage(), Serializable {
    @SerializedName("musics")
    lateinit var musics: ArrayList<ItemInfo>
}
