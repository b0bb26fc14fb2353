/*
 * An update notice read by Gson and compared by value. equals and hashCode cover all seven fields,
 * the private platform too, so two parses of the same answer are equal and hash alike. toString
 * prints every field.
 */
package com.weibo.xvideo.content.model.update

import com.google.gson.annotations.SerializedName

class UpdateInfo(
    @SerializedName("title")
    val title: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("platform")
    private val platform: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("download_url")
    val downloadUrl: String,
    @SerializedName("force")
    val force: Boolean,
    @SerializedName("size")
    val size: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // size uses compareTo rather than ==, so NaN equals NaN and 0.0 differs from -0.0.
        // Float.hashCode treats these values the same way, which keeps equals and hashCode
        // consistent.
        return other is UpdateInfo
                && title == other.title
                && version == other.version
                && platform == other.platform
                && description == other.description
                && downloadUrl == other.downloadUrl
                && force == other.force
                && size.compareTo(other.size) == 0
    }

    override fun hashCode(): Int {
        // Fields are folded in their declared order, each step multiplying by 31. force adds 1 or
        // 0, so two notices that differ only in force hash differently.
        var result = title.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + platform.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + downloadUrl.hashCode()
        result = 31 * result + (if (force) 1 else 0)
        result = 31 * result + size.hashCode()
        return result
    }

    override fun toString(): String {
        return "UpdateInfo(title=$title, version=$version, platform=$platform, description=$description" +
                ", downloadUrl=$downloadUrl, force=$force, size=$size)"
    }
}
