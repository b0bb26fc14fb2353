/*
 * Holds the background music or ringtone chosen for a video draft, with Gson field names and Java
 * serialization so it can be stored with the draft. It derives a cache file name from the MD5 of
 * the play URL and a display title from the name and the joined artists. Equality and hashing look
 * only at id and name.
 */
package com.weibo.xvideo.base.module.draft

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.util.MD5Util
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.util.getStringById
import java.io.Serializable
import java.util.ArrayList

/**
 * 描述：视频草稿的背景音乐类
 */
open class VideoDraftMusic(@SerializedName("id")
                      var id: Int?,

                           @SerializedName("name")
                      var name: String?,

                           @SerializedName("image")
                      var image: String?,

                           @SerializedName("tag")
                      var tag: String?,

                           @SerializedName("play_url")
                      var url: String?,

                           @SerializedName("artists")
                      var artist: ArrayList<String>?,

                           @SerializedName("duration")
                      var duration: Int = 0,
                           @SerializedName("start_time")
                      var startTime: String? = "0") : Serializable {

    /**
     * Passes null for startTime, so objects built this way do not get the "0" default.
     */
    constructor() : this(null, null, null, null, null, null, 0, null)

    companion object {
        /**
         * 音乐
         */
        const val TYPE_MUSIC = 1

        /**
         * 铃声
         */
        const val TYPE_TONE = 2

        private const val serialVersionUID = 42L
    }

    /**
     * 背景音乐/铃声类型
     */
    @SerializedName("type")
    var type = TYPE_MUSIC

    @SerializedName("uid")
    var uid: String? = null

    @SerializedName("total")
    var total: Int = 0

    /**
     * 是否被收藏
     */
    @SerializedName("is_favorite")
    var isFavorite: Boolean = false

    fun generateCachePath(): String {
        // The same url always yields the same file name; tones get .aac and everything else .mp3.
        return if (type == TYPE_TONE) MD5Util.md5(url) + ".aac"
        else MD5Util.md5(url) + ".mp3"
    }

    fun generateMusicName(): String {
        return if (type == TYPE_TONE) {
            // For tones the title is the tone_tips resource filled with the artist string, and
            // name is not used.
            String.format(
                getStringById(R.string.tone_tips), generateArtistName()
            )
        } else {
            "$name 一 ${generateArtistName()}"
        }
    }

    /**
     * Artists are joined with commas, e.g. ["A", "B"] gives "A,B"; a null or empty list gives "".
     */
    fun generateArtistName(): String {
        val strBuilder = StringBuilder()
        artist?.apply {
            for (ar in this) {
                strBuilder.append(ar).append(",")
            }
        }
        if (strBuilder.toString().isNotEmpty()) {
            // Drops the trailing comma left after the last artist.
            strBuilder.deleteCharAt(strBuilder.length - 1)
        }
        return strBuilder.toString()
    }

    /**
     * Two objects with the same id and name are equal even if url, type or other fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoDraftMusic) return false

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same two fields as equals, with null counted as 0, so equal objects share a
        // hash.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }
}
