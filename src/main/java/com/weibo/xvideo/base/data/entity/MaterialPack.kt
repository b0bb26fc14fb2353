/*
 * Describes a downloadable material pack read from JSON by Gson, whose identity rests on its id
 * alone.
 */
package com.weibo.xvideo.base.data.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.util.Storage
import java.io.File
import java.io.Serializable

/**
 *
 * 素材包
 *
 */
class MaterialPack : Serializable {
    /**
     * 素材包 id
     */
    @SerializedName("id")
    val id: Long = 0

    /**
     * 图标地址
     */
    @SerializedName("icon_url")
    val iconUrl: String? = null

    /**
     * 素材包地址
     */
    @SerializedName("zip_url")
    val zipUrl: String? = null

    /**
     * 素材包 md5
     */
    @SerializedName("zip_md5")
    val zipMd5: String? = null
    /**
     * 是否已下载
     */
    var isDownloaded = false
    /**
     * 素材类型
     */
    @SerializedName("type")
    val type = 1

    @SerializedName("music")
    val soundEffectMusicId: Int? = 0

    /** The topics a video made with this prop is tagged with (joined into the video's prop topics). */
    @SerializedName("topics")
    val topics: String? = null

    /**
     * Only id is compared, so two packs with the same id are equal even if their URLs or
     * isDownloaded differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MaterialPack) {
            return false
        }
        return id == other.id
    }

    /**
     * Folds the 64-bit id into an Int by xoring its two halves; for example id 0x100000001 gives
     * 0x100000000, which becomes 0.
     */
    override fun hashCode(): Int {
        return (id xor (id ushr 32)).toInt()
    }

    /**
     * Looks for "<id>.zip" in the Storage directory and requires a regular, non-empty file;
     * isDownloaded is not consulted.
     */
    val isZipCached: Boolean
        get() {
            val file = File(Storage.getDirectory(23), "$id.zip")
            return file.exists() && file.isFile && file.length() > 0
        }

    companion object

}
