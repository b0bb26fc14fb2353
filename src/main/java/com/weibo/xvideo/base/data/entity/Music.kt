package com.weibo.xvideo.base.data.entity

import com.weibo.cd.base.network.download.IDownloadable
import java.io.File
import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.util.FileUtil
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.util.Storage

/**
 * A track of the music lists: the draft music with its local files.
 */
open class Music : VideoDraftMusic(), IDownloadable {

    /**
     * The same value as the draft's image field.
     */
    val coverUrl: String?
        get() = image

    /**
     * Where the downloaded track is kept: the music cache folder, named by its URL.
     */
    val filePath: String
        get() = Storage.getDirectory(12) + generateCachePath()

    /**
     * The file the track is used from, once it is cut.
     */
    @SerializedName("finalPath")
    var finalPath: String? = null

    override fun haveCache() = FileUtil.exists(filePath)

    override fun getDownloadUrl(): String? = url

    /**
     * Downloads land here first, so haveCache sees only finished files.
     */
    override fun getTmpPath(): String = "$filePath.tmp"

    /** The downloaded track moves to [filePath] and is used from there until it is cut. */
    override fun saveTmp2Cache(): Boolean {
        // renameTo returns false rather than throwing, and finalPath is then left unchanged.
        val saved = File(getTmpPath()).renameTo(File(filePath))
        if (saved) {
            finalPath = filePath
        }
        return saved
    }
}
