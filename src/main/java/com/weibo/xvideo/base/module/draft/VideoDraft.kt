/*
 * Describes one saved video draft as a Room row in the video_draft table. Only draftId, uid,
 * updateTime and extra are columns; every @Ignore field stays out of the table and travels inside
 * extra instead. VideoDraftManager writes the whole draft into extra as JSON before each save, and
 * on query it builds a fresh draft from that JSON and copies the three other columns back from the
 * row. Music, VideoDraftText, VideoDraftEffect and VideoDraftSound values nest inside and are
 * serialized with it. equals and hashCode cover the columns and most edit settings but leave out
 * uid, topicId and the camera, prop, challenge and recording fields.
 */
package com.weibo.xvideo.base.module.draft

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.util.json.GsonIgnore
import com.weibo.xvideo.base.data.entity.Challenge
import java.io.Serializable

@Entity(tableName = "video_draft")
class VideoDraft : Serializable {
    /**
     * Stays 0 until Room inserts the row; VideoDraftManager.saveOrUpdate treats any value above 0
     * as an existing row to update.
     */
    @field:SerializedName("id")
    @GsonIgnore
    @PrimaryKey(autoGenerate = true)
    var draftId: Long = 0

    @field:SerializedName("uid")
    @GsonIgnore
    @ColumnInfo(name = "uid")
    var uid: String? = null

    @field:SerializedName("updateTime")
    @GsonIgnore
    @ColumnInfo(name = "update_time")
    var updateTime: Long = 0

    /**
     * Holds the JSON written by VideoDraftManager.packExtra; when it is empty on read, the draft
     * comes back with only its column values.
     */
    @field:SerializedName("extra")
    @GsonIgnore
    @ColumnInfo(name = "extra")
    var extra: String? = null

    @field:SerializedName("videoPath")
    @Ignore
    var videoPath: String? = null

    @field:SerializedName("videoReversePath")
    @Ignore
    var videoReversePath: String? = null

    @field:SerializedName("cameraMusicId")
    @Ignore
    var cameraMusicId: String? = null

    @field:SerializedName("cameraMusicCover")
    @Ignore
    var cameraMusicCover: String? = null

    @field:SerializedName("music")
    @Ignore
    var music: Music? = null

    @field:SerializedName("musicPath")
    @Ignore
    var musicPath: String? = null

    @field:SerializedName("watermarks")
    @Ignore
    var watermarks: List<VideoDraftText>? = null

    @field:SerializedName("effects")
    @Ignore
    var effects: List<VideoDraftEffect>? = null

    @field:SerializedName("isReverse")
    @Ignore
    var isReverse: Boolean = false

    @field:SerializedName("filterId")
    @Ignore
    var filterId: Int = 0

    @field:SerializedName("whiteLevel")
    @Ignore
    var whiteLevel: Int = 0

    @field:SerializedName("skinLevel")
    @Ignore
    var skinLevel: Int = 0

    @field:SerializedName("eyesLevel")
    @Ignore
    var eyesLevel: Int = 0

    @field:SerializedName("faceLevel")
    @Ignore
    var faceLevel: Int = 0

    @field:SerializedName("topic")
    @Ignore
    var topic: String? = null

    @field:SerializedName("topicId")
    @Ignore
    var topicId: String? = null

    /**
     * Declared val with a null default, so Kotlin code cannot assign it and only Gson, reading
     * JSON, sets a value.
     */
    @field:SerializedName("topics")
    @Ignore
    val topics: List<String>? = null

    @field:SerializedName("shareType")
    @Ignore
    var shareType: Int = 0

    /**
     * A new draft keeps its original sound and is saved locally unless told otherwise; message
     * starts as an empty string rather than null.
     */
    @field:SerializedName("isKeepVoice")
    @Ignore
    var isKeepVoice = true

    @field:SerializedName("message")
    @Ignore
    var message: String? = ""

    @field:SerializedName("saveLocal")
    @Ignore
    var isSaveLocal = true

    /**
     * [isSaveLocal] under the name most callers use.
     */
    var saveLocal: Boolean
        get() = isSaveLocal
        /**
         * A property named isSaveLocal already gets the JVM setter setSaveLocal, so this setter
         * needs another JVM name to avoid a clash.
         */
        @JvmName("setSaveLocalValue")
        set(value) {
            isSaveLocal = value
        }

    /**
     * The longest recording the draft was made for, in seconds.
     */
    @field:SerializedName("maxDuration")
    @Ignore
    var maxDuration: Int = 0

    /**
     * The folder that holds the draft's copied files.
     */
    @field:SerializedName("draftDir")
    @Ignore
    var draftDir: String? = null

    /**
     * The music recorded with in the camera, with its cut file.
     */
    @field:SerializedName("cameraMusic")
    @Ignore
    var cameraMusic: VideoDraftSound? = null

    /**
     * The topics of the props used while recording.
     */
    @field:SerializedName("propTopics")
    @Ignore
    var propTopics: List<String>? = null

    @field:SerializedName("danceLid")
    @Ignore
    var danceLid: String? = null

    @field:SerializedName("framedLid")
    @Ignore
    var framedLid: String? = null

    @field:SerializedName("challenge")
    @Ignore
    var challenge: Challenge? = null

    /**
     * Where the clip was made, as the edit screen's key_source: 1 camera, 2 framed, 3 gallery.
     */
    @field:SerializedName("recordType")
    @Ignore
    var recordType: Int = 0

    /**
     * extra is compared too, so the same draft before and after packExtra rewrites extra is not
     * equal; draftId and updateTime must also match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoDraft) return false
        if (draftId != other.draftId) return false
        if (updateTime != other.updateTime) return false
        if (isKeepVoice != other.isKeepVoice) return false
        if (isReverse != other.isReverse) return false
        if (filterId != other.filterId) return false
        if (whiteLevel != other.whiteLevel) return false
        if (skinLevel != other.skinLevel) return false
        if (eyesLevel != other.eyesLevel) return false
        if (faceLevel != other.faceLevel) return false
        if (isSaveLocal != other.isSaveLocal) return false
        if (shareType != other.shareType) return false
        if (extra != other.extra) return false
        if (videoPath != other.videoPath) return false
        if (videoReversePath != other.videoReversePath) return false
        if (music != other.music) return false
        if (musicPath != other.musicPath) return false
        if (watermarks != other.watermarks) return false
        if (effects != other.effects) return false
        if (message != other.message) return false
        return if (topic != other.topic) false else topics == other.topics
    }

    /**
     * Each Long folds its high 32 bits into its low ones, as Long.hashCode does: draftId 5 gives
     * 5, while 0x100000001 gives 0x100000000, which truncates to 0.
     */
    override fun hashCode(): Int {
        var result = (draftId xor (draftId ushr 32)).toInt()
        result = 31 * result + (updateTime xor (updateTime ushr 32)).toInt()
        // Null and empty strings both add 0 here, while equals still tells them apart; that is
        // allowed, since only equal drafts must share a hash.
        result = 31 * result + if (!TextUtils.isEmpty(extra)) extra!!.hashCode() else 0
        result = 31 * result + if (!TextUtils.isEmpty(videoPath)) videoPath!!.hashCode() else 0
        result = 31 * result + if (!TextUtils.isEmpty(videoReversePath)) videoReversePath!!.hashCode() else 0
        result = 31 * result + if (isKeepVoice) 1 else 0
        result = 31 * result + (music?.hashCode() ?: 0)
        result = 31 * result + if (!TextUtils.isEmpty(musicPath)) musicPath!!.hashCode() else 0
        // An empty list adds 0 rather than its own hash of 1, matching a null list.
        result = 31 * result + if (!watermarks.isNullOrEmpty()) watermarks!!.hashCode() else 0
        result = 31 * result + if (!effects.isNullOrEmpty()) effects!!.hashCode() else 0
        result = 31 * result + if (isReverse) 1 else 0
        result = 31 * result + filterId
        result = 31 * result + whiteLevel
        result = 31 * result + skinLevel
        result = 31 * result + eyesLevel
        result = 31 * result + faceLevel
        result = 31 * result + if (!TextUtils.isEmpty(message)) message!!.hashCode() else 0
        result = 31 * result + if (!TextUtils.isEmpty(topic)) topic!!.hashCode() else 0
        result = 31 * result + if (!topics.isNullOrEmpty()) topics!!.hashCode() else 0
        result = 31 * result + if (isSaveLocal) 1 else 0
        result = 31 * result + shareType
        return result
    }

    companion object
}
