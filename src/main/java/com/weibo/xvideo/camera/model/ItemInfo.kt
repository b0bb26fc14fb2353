package com.weibo.xvideo.camera.model

import com.weibo.xvideo.base.data.entity.Music

/**
 * A track of the camera's music lists (search, tags), read from the same JSON as Music, under the
 * names the music screens use.
 */
class ItemInfo : Music() {
    val musicId: Int?
        get() = id
    val playUrl: String?
        get() = url
    /**
     * artists and singers both return the same artist list.
     */
    val artists: ArrayList<String>?
        get() = artist
    val singers: ArrayList<String>?
        get() = artist
    val cover: String?
        get() = image
}
