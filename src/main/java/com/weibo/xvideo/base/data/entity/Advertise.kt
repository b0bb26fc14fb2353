/*
 * Holds an ad read from JSON by Gson and implements IDownloadable so its first resource can be
 * fetched and kept on disk. The download is written to the temporary path, and saveTmp2Cache then
 * renames it to the ad file path; haveCache and deleteCache look only at that final path. Both
 * paths are named from the hash of the download URL, so ads that share a first resource URL share
 * one cache file. isActive combines the start and end times, and openTarget routes to a screen
 * chosen by targetType.
 */
package com.weibo.xvideo.base.data.entity

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.StringUtil
import com.weibo.xvideo.base.util.Storage
import java.util.Calendar

class Advertise : IDownloadable {
    @SerializedName("id")
    val id = 0

    @SerializedName("name")
    val name = ""

    @SerializedName("type")
    val type = 0

    @SerializedName("target_type")
    val targetType = 0

    @SerializedName("target_data")
    val targetData: String? = null

    @SerializedName("resource")
    val resource: List<AdResource>? = null

    @SerializedName("start_time")
    val startTime: String? = null

    @SerializedName("end_time")
    val endTime: String? = null

    /**
     * Returns an empty string when there are no resources, because resourceKey reads the download
     * URL, which takes the first resource.
     */
    override fun getTmpPath(): String {
        return if (hasResources) Storage.getDirectory(5) + this.resourceKey + ".tmp" else ""
    }

    val adFilePath: String
        get() = if (hasResources) Storage.getDirectory(13) + this.resourceKey + ".ad" else ""

    /** Opens the target of this ad (the discovery banners, the splash ad). */
    fun openTarget(context: Context) {
        // Each targetType from 1 to 4 picks one route and any other value does nothing; for types
        // 1, 2 and 4 a null targetData skips navigation.
        when (targetType) {
            /* 跳转到h5 */
            1 -> targetData?.let { url ->
                ARouter.getInstance().build("/content/web")
                        .withString("key_url", url)
                        .navigation(context)
            }
            // The topic route is taken only when targetData parses to a positive int, yet the
            // original string is what gets passed on as the topic id.
            3 -> if (NumberUtil.parseInt(targetData, 0) > 0) {
                ARouter.getInstance().build("/content/topic")
                        .withString("key_tid", targetData)
                        .navigation(context)
            }
            2 -> targetData?.let { uri ->
                val lid = NumberUtil.parseLong(uri)
                ARouter.getInstance().build("/content/video")
                        .withLong("key_lid", lid)
                        .navigation(context)
            }
            4 -> targetData?.let { uri ->
                ARouter.getInstance().build("/content/challenge")
                        .withString("key_cid", uri)
                        .navigation(context)
            }
        }
    }

    /**
     * Gives 5000 for type 2, 4000 for type 1 and 3000 for any other type.
     */
    fun getDisplayDuration(): Long {
        return when (type) {
            2 -> 5000
            1 -> 4000
            else -> 3000
        }
    }

    override fun getDownloadUrl(): String {
        return resource?.get(0)!!.url
    }

    /**
     * Call this only after the temporary file has been fully written; the rename's result is
     * returned as is.
     */
    override fun saveTmp2Cache(): Boolean {
        return FileUtils.renameFile(tmpPath, adFilePath)
    }

    override fun haveCache(): Boolean {
        return FileUtils.pathExists(adFilePath)
    }

    /**
     * Checks for the file first, so calling this when nothing is cached does nothing.
     */
    fun deleteCache() {
        if (haveCache()) {
            FileUtils.deleteFile(adFilePath)
        }
    }

    private val resourceKey: String
        get() = StringUtil.getMd5(downloadUrl)

    /**
     * Guards every path built from resourceKey, since getDownloadUrl reads the first element of
     * resource.
     */
    val hasResources: Boolean
        get() = resource?.isNotEmpty() == true

    fun isActive(): Boolean {
        return !isExpired && !isNotStartedYet
    }

    /**
     * An ad without an endTime does not expire.
     */
    val isExpired: Boolean
        get() = !endTime.isNullOrEmpty() && isTimePassed(endTime)

    val isNotStartedYet: Boolean
        get() = !isTimePassed(startTime)

    /**
     * Compares the time string, parsed as a Long, with the current epoch millis; for example
     * startTime "1000" gives now > 1000, so the ad counts as started. When parsing falls back to
     * -1, any current time counts as passed.
     */
    private fun isTimePassed(time: String?): Boolean {
        val now = Calendar.getInstance().timeInMillis
        val node = NumberUtil.parseLong(time, -1)
        return now > node
    }

    companion object {}

    /**
     * Compares all eight fields; the resource lists compare element by element through
     * AdResource.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Advertise) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (targetType != other.targetType) return false
        if (targetData != other.targetData) return false
        if (resource != other.resource) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false

        return true
    }

    /**
     * Combines the same eight fields with the factor 31, using 0 for null ones, so ads that are
     * equal hash equally.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + type
        result = 31 * result + targetType
        result = 31 * result + (targetData?.hashCode() ?: 0)
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + (startTime?.hashCode() ?: 0)
        result = 31 * result + (endTime?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Advertise(id=$id, name=$name, type=$type, targetType=$targetType, targetData=$targetData, resource=$resource, startTime=$startTime, endTime=$endTime)"
    }


}
