/*
 * Holds one media resource of an ad as read from JSON by Gson. Equality, hashing and the text form
 * are all built over all seven fields, private ones included.
 */
package com.weibo.xvideo.base.data.entity

import com.google.gson.annotations.SerializedName

class AdResource {
    @SerializedName("url")
    val url = ""

    @SerializedName("thumbnail")
    private val thumbnail = ""

    @SerializedName("width")
    private val width = 0

    @SerializedName("height")
    private val height = 0

    @SerializedName("format")
    private val format = ""

    @SerializedName("size")
    val size = 0

    @SerializedName("duration")
    private val duration = 0

    /**
     * Two resources are equal only when every field matches, including thumbnail, width, height,
     * format and duration, which callers cannot read.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdResource) return false

        if (url != other.url) return false
        if (thumbnail != other.thumbnail) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (format != other.format) return false
        if (size != other.size) return false
        if (duration != other.duration) return false

        return true
    }

    /**
     * Folds the same seven fields with the factor 31, so resources that are equal give equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + thumbnail.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + format.hashCode()
        result = 31 * result + size
        result = 31 * result + duration
        return result
    }

    /**
     * Prints the private fields as well, so a logged resource shows everything that equality
     * compares.
     */
    override fun toString(): String {
        return "AdResource(url=$url, thumbnail=$thumbnail, width=$width, height=$height, format=$format, size=$size, duration=$duration)"
    }


}
