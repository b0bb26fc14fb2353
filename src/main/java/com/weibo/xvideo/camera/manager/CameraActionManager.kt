/*
 * Sends analytics events for a recording from state held on this singleton: one draft and up to
 * three lists of recorded parts. trackActions reads whatever the four fields hold when it is
 * called. It sends the draft-level events first. Then, for each non-empty part list, it sends
 * settings events taken from that list's last part under its own event group ("1018", "1020",
 * "1034"), plus one sticker report covering every part. trackActions never resets the fields, and
 * clear sets all four back to null.
 */
package com.weibo.xvideo.camera.manager

import android.text.TextUtils
import com.weibo.xvideo.base.manager.report.ActionBHV
import com.weibo.xvideo.base.manager.report.ActionItem
import com.weibo.xvideo.base.manager.report.UserActionManager
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.camera.data.entity.RecordPart
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import java.util.concurrent.CopyOnWriteArrayList

object CameraActionManager {

    /**
     * The three lists are handled the same way except for event codes: only the last part's
     * settings are reported, while the sticker report covers all parts.
     */
    var partList1: CopyOnWriteArrayList<RecordPart>? = null
    var partList2: CopyOnWriteArrayList<RecordPart>? = null
    var partList3: CopyOnWriteArrayList<RecordPart>? = null
    /**
     * A null draft skips every draft-level event, but the part lists are still reported.
     */
    var draft: VideoDraft? = null

    /**
     * Because trackActions keeps the fields, a later call without clear would report the same
     * recording again.
     */
    fun clear() {
        partList1 = null
        partList2 = null
        partList3 = null
        draft = null
    }

    fun trackActions() {
        draft?.let {
            // Sent with an "s" suffix, so a maxDuration of 15 is sent as "15s".
            val maxDuration = it.maxDuration
            ActionTracker.trackEvent("1022", "243", mapOf("model" to "${maxDuration}s"))//视频时长
            // The id from cameraMusic wins, and music.musicId is used only when that chain yields
            // null. If both are null, no music event is sent.
            val musicId = it.cameraMusic?.music?.id ?: it.music?.musicId
            if (musicId != null) {
                ActionTracker.trackEvent("1019", "219", mapOf("music" to musicId.toString()))
            }
            ActionTracker.trackEvent("1022", "235", mapOf("original" to if (it.isKeepVoice) "on" else "off")) //原声
            ActionTracker.trackEvent("1022", "238", mapOf("locality" to if (it.saveLocal) "yes" else "no"))//保存到本地
            // TextUtils.isEmpty treats null as empty, so a null message reports "no".
            ActionTracker.trackEvent("1022", "239", mapOf("weibowrite" to if (!TextUtils.isEmpty(it.message)) "yes" else "no"))//微博内容
            // Only shareType 0 reports "yes"; every other value reports "no".
            ActionTracker.trackEvent("1022", "237", mapOf("weibo" to if (it.shareType == 0) "yes" else "no"))//分享到微博
            // This event carries no parameters and is skipped when watermarks is null or empty.
            if (!it.watermarks.isNullOrEmpty()) {
                ActionTracker.trackEvent("1022", "236")//水印
            }
            // Both a null challenge and an empty id skip the event, and the !! below depends on
            // this check.
            if (it.challenge != null && !TextUtils.isEmpty(it.challenge?.id)) {//话题Id
                ActionTracker.trackEvent("1038", "241", mapOf("topicselect" to (it.challenge?.id!!)))
            }
            // Only the first filter id of each component is looked up; a null filterIds or an
            // empty list is skipped.
            it.effects?.forEach { component ->
                val filterId = component.filterIds?.firstOrNull() ?: return@forEach
                // If the lookup gives no effect or the effect has no label, that component sends
                // nothing.
                val effect = VideoEffectManager.getEffect(filterId)
                effect?.label?.let {
                    ActionTracker.trackEvent("1023", "240", mapOf("effects" to it))
                }
            }
        }

        // An empty list gives null here, so it sends neither the settings events nor the sticker
        // report.
        partList1?.lastOrNull()?.let {
            reportStickerUsage(partList1!!)
            ActionTracker.trackEvent("1018", "207",
                    mapOf("speed" to when (it.speedType) {
                        0 -> "slowest"
                        1 -> "slow"
                        2 -> "normal"
                        3 -> "fast"
                        4 -> "faster"
                        else -> ""
                    }))//速度模式
            // A part without a propId or filterId skips that event, while the level events below
            // are always sent.
            if (it.propId != null) {
                ActionTracker.trackEvent("1018", "208", mapOf("sticker" to it.propId.toString()))
            }
            if (it.filterId != null) {
                ActionTracker.trackEvent("1018", "209", mapOf("filter" to it.filterId.toString()))
            }
            ActionTracker.trackEvent("1018", "210", mapOf("skinwhite" to it.whiteLevel.toString()))//美白
            ActionTracker.trackEvent("1018", "211", mapOf("buffing" to it.buffingLevel.toString()))//磨皮
            ActionTracker.trackEvent("1018", "212", mapOf("thinface" to it.faceLevel.toString()))//瘦脸
            ActionTracker.trackEvent("1018", "213", mapOf("bigeye" to it.eyeLevel.toString()))//大眼
            // flashOn of false or null reports "off".
            ActionTracker.trackEvent("1018", "215", mapOf("type" to if (it.flashOn == true) "on" else "off"))//前置镜像
            // A true cameraFront reports "front", while false or null reports "behind".
            ActionTracker.trackEvent("1018", "216", mapOf("type" to if (it.cameraFront == true) "front" else "behind"))
        }

        // This block matches the first list under group "1020" and adds a parameterless "246"
        // event.
        partList2?.lastOrNull()?.let {
            reportStickerUsage(partList2!!)
            ActionTracker.trackEvent("1020", "228",
                    mapOf("speed" to when (it.speedType) {
                        0 -> "slowest"
                        1 -> "slow"
                        2 -> "normal"
                        3 -> "fast"
                        4 -> "faster"
                        else -> ""
                    }))//速度模式
            if (it.propId != null) {
                ActionTracker.trackEvent("1020", "229", mapOf("sticker" to it.propId.toString()))
            }
            if (it.filterId != null) {
                ActionTracker.trackEvent("1020", "230", mapOf("filter" to it.filterId.toString()))
            }
            ActionTracker.trackEvent("1020", "231", mapOf("skinwhite" to it.whiteLevel.toString()))//美白
            ActionTracker.trackEvent("1020", "232", mapOf("buffing" to it.buffingLevel.toString()))//磨皮
            ActionTracker.trackEvent("1020", "233", mapOf("thinface" to it.faceLevel.toString()))//瘦脸
            ActionTracker.trackEvent("1020", "242", mapOf("bigeye" to it.eyeLevel.toString()))//大眼
            ActionTracker.trackEvent("1020", "246")
            ActionTracker.trackEvent("1020", "226", mapOf("type" to if (it.flashOn == true) "on" else "off"))//前置镜像
            ActionTracker.trackEvent("1020", "227", mapOf("type" to if (it.cameraFront == true) "front" else "behind"))
        }
        // This block matches again under group "1034", with the extra parameterless event "270".
        partList3?.lastOrNull()?.let {
            reportStickerUsage(partList3!!)
            ActionTracker.trackEvent("1034", "263",
                    mapOf("speed" to when (it.speedType) {
                        0 -> "slowest"
                        1 -> "slow"
                        2 -> "normal"
                        3 -> "fast"
                        4 -> "faster"
                        else -> ""
                    }))//速度模式
            if (it.propId != null) {
                ActionTracker.trackEvent("1034", "264", mapOf("sticker" to it.propId.toString()))
            }
            if (it.filterId != null) {
                ActionTracker.trackEvent("1034", "265", mapOf("filter" to it.filterId.toString()))
            }
            ActionTracker.trackEvent("1034", "266", mapOf("skinwhite" to it.whiteLevel.toString()))//美白
            ActionTracker.trackEvent("1034", "267", mapOf("buffing" to it.buffingLevel.toString()))//磨皮
            ActionTracker.trackEvent("1034", "269", mapOf("thinface" to it.faceLevel.toString()))//瘦脸
            ActionTracker.trackEvent("1034", "268", mapOf("bigeye" to it.eyeLevel.toString()))//大眼
            ActionTracker.trackEvent("1034", "270")
            ActionTracker.trackEvent("1034", "261", mapOf("type" to if (it.flashOn == true) "on" else "off"))//前置镜像
            ActionTracker.trackEvent("1034", "262", mapOf("type" to if (it.cameraFront == true) "front" else "behind"))
        }
    }

    /**
     * Joins one "2D,<propId>" entry per part with ";", for example two parts with propId 3 and 5
     * give "2D,3;2D,5".
     */
    private fun reportStickerUsage(list: CopyOnWriteArrayList<RecordPart>) {
        // Each part contributes "2D," plus its propId, and a null propId is appended as "null", as
        // in "2D,null".
        val sb = StringBuilder()
        list.forEach {
            sb.append("2D,").append(it.propId).append(";")
        }
        // drop the trailing separator
        val length = sb.toString().length
        // An empty list leaves the builder empty, and this guard keeps deleteCharAt from being
        // called with -1.
        if (length > 0) {
            sb.deleteCharAt(length - 1)
        }
        // Only a non-empty joined string is reported.
        if (!TextUtils.isEmpty(sb.toString())) {
            // The joined string goes in the behaviour's param with type "sticker_use", and the
            // item is sent with an empty id and source.
            UserActionManager.reportUserAction(ActionBHV().also {
                it.param = sb.toString()
                it.type = "sticker_use"
            }, ActionItem().also {
                it.id = ""
                it.source = ""
            })
        }
    }
}
