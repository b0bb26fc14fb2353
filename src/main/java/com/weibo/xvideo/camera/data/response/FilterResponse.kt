/*
 * Describes a filter package that Gson maps from JSON and that a downloader can fetch as a zip.
 * Through IDownloadable it exposes the zip URL, a temporary path and a cache path, all keyed by id
 * in the same storage directory. saveTmp2Cache moves the temporary file to the cache path, and
 * haveCache tests whether the cached zip is there, so the temporary file must be complete before
 * the move. cacheUnzipDirPath names the folder that sits beside the zip.
 */
package com.weibo.xvideo.camera.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtil
import com.weibo.xvideo.base.util.Storage

import java.io.Serializable

@Suppress("PrivatePropertyName")
class FilterResponse : IDownloadable, Serializable {

    @SerializedName("id")
    var id: Int = 0
    @SerializedName("name")
    var name: String? = null
    @SerializedName("zip_url")
    var zipUrl: String? = null
    @SerializedName("tag_type")
    var tagType: String = TAG_TYPE_NORMAL
    @SerializedName("status")
    var status: String = STATUS_ONLINE
    @SerializedName("icon2x")
    var icon2x: String? = null
    @SerializedName("icon3x")
    var icon3x: String? = null
    @SerializedName("color")
    var color: String? = null
    @SerializedName("cid")
    var cid: Int = 0
    @SerializedName("cname")
    var cname: String? = null
    @SerializedName("mtime")
    var mtime: String? = null

    /**
     * For id 7 this is the directory followed by "7.zip", the temporary file is "7.tmp" and the
     * unzip folder is plain "7", so all three share the id as their stem.
     */
    val cachePath: String
        get() = Storage.getDirectory(22) + id + SUFFIX_CACHE

    val cacheUnzipDirPath: String
        get() = Storage.getDirectory(22) + id

    override fun toString(): String {
        return "FilterResponse{" +
                "id=" + id +
                ", name='" + name + '\''.toString() +
                ", zipUrl='" + zipUrl + '\''.toString() +
                '}'.toString()
    }

    override fun getTmpPath(): String {
        return Storage.getDirectory(22) + id + SUFFIX_TMP
    }

    override fun getDownloadUrl(): String? {
        return zipUrl
    }

    override fun saveTmp2Cache(): Boolean {
        return FileUtil.moveFile(tmpPath, cachePath)
    }

    override fun haveCache(): Boolean {
        return FileUtil.exists(cachePath)
    }

    companion object {

        private const val serialVersionUID = 42L

        private const val SUFFIX_CACHE = ".zip"
        private const val SUFFIX_TMP = ".tmp"

        const val TAG_TYPE_NORMAL = "0"
        const val TAG_TYPE_NEW = "1"
        const val TAG_TYPE_HOT = "2"
        const val TAG_TYPE_RECOMMEND = "3"

        const val STATUS_OFFLINE = "0"
        const val STATUS_ONLINE = "1"
    }

}
