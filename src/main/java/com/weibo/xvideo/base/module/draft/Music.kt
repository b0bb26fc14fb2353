/*
 * Holds one piece of music's id, name, image, tag, play URL, artists, duration and start time
 * under fixed JSON names. Every property has a private setter, so outside code reads the values
 * while only the full constructor or Gson, through reflection, fills them. Equality rests on id
 * and name alone, and VideoDraft.equals and hashCode rely on this through its music field.
 */
package com.weibo.xvideo.base.module.draft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class Music : Serializable {
    /**
     * Private setters keep values fixed once the constructor or Gson has written them.
     */
    @SerializedName("id")
    var musicId: Int? = null
        private set
    @SerializedName("name")
    var name: String? = null
        private set
    @SerializedName("image")
    var image: String? = null
        private set
    @SerializedName("tag")
    var tag: String? = null
        private set
    @SerializedName("play_url")
    var playUrl: String? = null
        private set
    @SerializedName("artists")
    var artists: ArrayList<String>? = null
        private set
    @SerializedName("duration")
    var duration: Int = 0
        private set
    @SerializedName("start_time")
    var startTime: String? = null
        private set

    constructor()

    constructor(id: Int?, name: String?, image: String?, tag: String?, url: String?, artist: ArrayList<String>?, duration: Int, startTime: String?) {
        this.musicId = id
        this.name = name
        this.image = image
        this.tag = tag
        this.playUrl = url
        this.artists = artist
        this.duration = duration
        this.startTime = startTime
    }

    /**
     * Only musicId and name count, so two entries with the same id and name are equal even if
     * their play URLs or durations differ; a null id matches only another null id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Music) return false
        if (musicId != other.musicId) return false
        return if (name != other.name) false else true
    }

    /**
     * Uses the same two fields as equals, with null as 0; for example, id null and name null give
     * 0.
     */
    override fun hashCode(): Int {
        var result = musicId?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    companion object
}
