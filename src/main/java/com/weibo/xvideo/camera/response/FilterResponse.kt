/*
 * Maps a filter entry from JSON and lets the downloader fetch its zip. The download goes from
 * zipUrl into a .tmp file in the PathUtil.getStoragePath(22) directory. saveTmp2Cache renames that
 * file to <id>.zip, and haveCache then reports it present.
 */
package com.weibo.xvideo.camera.response

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtils
import com.weibo.xvideo.base.util.PathUtil
import java.io.Serializable

class FilterResponse : IDownloadable, Serializable {
    companion object

    @SerializedName("id")
    val id = 0
    @SerializedName("color")
    val color: String? = null
    @SerializedName("name")
    val name: String? = null
    @SerializedName("icon3x")
    val icon: String? = null
    @SerializedName("zip_url")
    val zipUrl: String? = null
    /**
     * Gson overwrites these defaults only when the key is present.
     */
    @SerializedName("tag_type")
    val tagType = "0"
    @SerializedName("status")
    val status = "1"
    /**
     * For id 12 this is the storage directory plus "12.zip"; it is rebuilt on every read.
     */
    val zipFilePath: String get() = PathUtil.getStoragePath(22) + id + ".zip"
    /**
     * This is the same name without ".zip", e.g. directory plus "12".
     */
    val cachePrefix: String get() = PathUtil.getStoragePath(22) + id
    override fun toString(): String {
        return "FilterResponse{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", zipUrl='" + zipUrl + '\''.toString() +
                '}'.toString()
    }

    override fun getTmpPath(): String {
        return PathUtil.getStoragePath(22) + id + ".tmp"
    }

    override fun getDownloadUrl(): String? {
        return zipUrl
    }

    override fun saveTmp2Cache(): Boolean {
        // The result is whatever the rename returns, so a failed move leaves no zip and haveCache
        // stays false.
        return FileUtils.renameFile(tmpPath, zipFilePath)
    }

    override fun haveCache(): Boolean {
        return FileUtils.pathExists(zipFilePath)
    }
}
