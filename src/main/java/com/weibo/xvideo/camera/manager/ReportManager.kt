/*
 * Turns the state of a video edit into analytics events. Callers set draft, mainEffects and
 * secondaryEffects, then call reportEdit, and can call clear to drop them. reportEdit copies each
 * field into a local before use, so a null field just skips its section. Draft settings become
 * tracker events with fixed codes. The first config of each effect list drives the speed, beauty,
 * flash and camera events, and the whole list feeds a separate sticker-use report through
 * ActionReporter.
 */
package com.weibo.xvideo.camera.manager

import android.text.TextUtils
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.camera.manager.render.EffectRepository
import com.weibo.xvideo.camera.model.VideoEditConfig
import java.util.concurrent.CopyOnWriteArrayList

internal object ReportManager {

    /**
     * Read only by reportEdit; null skips the music, toggle, watermark, topic and effect-label
     * events.
     */
    var draft: VideoDraft? = null
    /**
     * The first element drives the main setting events and every element is listed in the
     * sticker-use report; null or empty skips both.
     */
    var mainEffects: CopyOnWriteArrayList<VideoEditConfig>? = null
    /**
     * Same role as mainEffects for the secondary section, which sends its own event codes.
     */
    var secondaryEffects: CopyOnWriteArrayList<VideoEditConfig>? = null

    /**
     * After this, reportEdit sends only its unconditional first event until the fields are set
     * again.
     */
    fun clear() {
        secondaryEffects = null
        mainEffects = null
        draft = null
    }

    fun reportEdit() {
        // Sent on every call, even when all three inputs are null.
        ActionTracker.onEvent("1022", "243")
        val draft = draft
        if (draft != null) {
            // The camera music id wins over the draft music's id; if both are null no music event
            // is sent.
            val musicId = draft.cameraMusicId ?: draft.music?.musicId
            if (musicId != null) {
                ActionTracker.onEvent("1019", "219", mapOf("music" to musicId.toString()))
            }
            ActionTracker.onEvent("1022", "235", mapOf("original" to if (draft.isKeepVoice) "on" else "off"))
            ActionTracker.onEvent("1022", "238", mapOf("locality" to if (draft.isSaveLocal) "yes" else "no"))
            // TextUtils.isEmpty treats a null and an empty message alike, so both report "no".
            ActionTracker.onEvent("1022", "239", mapOf("weibowrite" to if (!TextUtils.isEmpty(draft.message)) "yes" else "no"))
            // Only shareType 0 counts as "yes"; every other value reports "no".
            ActionTracker.onEvent("1022", "237", mapOf("weibo" to if (draft.shareType == 0) "yes" else "no"))

            val watermarks = draft.watermarks
            // A null or empty list sends nothing; any non-empty list sends one event that carries
            // none of its contents.
            if (watermarks != null && watermarks.isNotEmpty()) {
                ActionTracker.onEvent("1022", "236")
            }

            val topicId = draft.topicId
            if (topicId != null) {
                ActionTracker.onEvent("1024", "241", mapOf("topicselect" to topicId))
            }

            val effects = draft.effects
            if (effects != null) {
                for (effect in effects) {
                    // Only the first filter id of each effect is looked up; a null or empty
                    // filterIds list is skipped.
                    val filterId = effect.filterIds?.firstOrNull() ?: continue
                    // An id with no repository entry, or an entry with a null label, sends no
                    // event.
                    val config = EffectRepository.findEffect(filterId)
                    val label = config?.label
                    if (label != null) {
                        ActionTracker.onEvent("1023", "240", mapOf("effects" to label))
                    }
                }
            }
        }

        val mainEffects = mainEffects
        val effect = mainEffects?.firstOrNull()

        if (effect != null) {
            // Passes the whole list, not only the first config, so every config's propId ends up
            // in the sticker report.
            reportStickerUsage(this.mainEffects!!)
            // Speed types 0 to 4 map to speed names; any other value is reported as an empty
            // string.
            val speed = when (effect.speedType) {
                0 -> "slowest"
                1 -> "slow"
                2 -> "normal"
                3 -> "fast"
                4 -> "faster"
                else -> ""
            }
            // For example speedType 3 sends "fast", while speedType 7 sends an empty speed.
            ActionTracker.onEvent("1018", "207", mapOf("speed" to speed))

            // Sticker and filter events are skipped for a null id, while the four level events
            // below are sent every time this branch runs.
            if (effect.propId != null) {
                ActionTracker.onEvent("1018", "208", mapOf("sticker" to effect.propId.toString()))
            }
            if (effect.filterId != null) {
                ActionTracker.onEvent("1018", "209", mapOf("filter" to effect.filterId.toString()))
            }
            ActionTracker.onEvent("1018", "210", mapOf("skinwhite" to effect.whiteLevel.toString()))
            ActionTracker.onEvent("1018", "211", mapOf("buffing" to effect.buffingLevel.toString()))
            ActionTracker.onEvent("1018", "212", mapOf("thinface" to effect.faceLevel.toString()))
            ActionTracker.onEvent("1018", "213", mapOf("bigeye" to effect.eyeLevel.toString()))

            // A null flashOn counts as "off" and a null cameraFront as "behind".
            ActionTracker.onEvent("1018", "215", mapOf("type" to if (effect.flashOn == true) "on" else "off"))
            ActionTracker.onEvent("1018", "216", mapOf("type" to if (effect.cameraFront == true) "front" else "behind"))
        }

        // Mirrors the main section with its own event codes, plus one extra event that carries no
        // parameters.
        val secondaryEffects = secondaryEffects
        val secondaryEffect = secondaryEffects?.firstOrNull()
        if (secondaryEffect != null) {
            reportStickerUsage(this.secondaryEffects!!)
            val speed = when (secondaryEffect.speedType) {
                0 -> "slowest"
                1 -> "slow"
                2 -> "normal"
                3 -> "fast"
                4 -> "faster"
                else -> ""
            }
            ActionTracker.onEvent("1020", "228", mapOf("speed" to speed))

            if (secondaryEffect.propId != null) {
                ActionTracker.onEvent("1020", "229", mapOf("sticker" to secondaryEffect.propId.toString()))
            }
            if (secondaryEffect.filterId != null) {
                ActionTracker.onEvent("1020", "230", mapOf("filter" to secondaryEffect.filterId.toString()))
            }
            ActionTracker.onEvent("1020", "231", mapOf("skinwhite" to secondaryEffect.whiteLevel.toString()))
            ActionTracker.onEvent("1020", "232", mapOf("buffing" to secondaryEffect.buffingLevel.toString()))
            ActionTracker.onEvent("1020", "233", mapOf("thinface" to secondaryEffect.faceLevel.toString()))
            ActionTracker.onEvent("1020", "242", mapOf("bigeye" to secondaryEffect.eyeLevel.toString()))

            ActionTracker.onEvent("1020", "246")

            ActionTracker.onEvent("1020", "226", mapOf("type" to if (secondaryEffect.flashOn == true) "on" else "off"))
            ActionTracker.onEvent("1020", "227", mapOf("type" to if (secondaryEffect.cameraFront == true) "front" else "behind"))
        }
    }

    /**
     * Sends one "sticker_use" action listing every effect as "2D,<propId>", with empty item id
     * and source.
     */
    private fun reportStickerUsage(effects: CopyOnWriteArrayList<VideoEditConfig>) {
        val stringBuilder = StringBuilder()
        for (effect in effects) {
            stringBuilder.append("2D")
            stringBuilder.append(',')
            // A null propId is appended as the text "null".
            stringBuilder.append(effect.propId)
            stringBuilder.append(';')
        }

        // Strips the trailing ';' so entries are joined by ';' only, e.g. "2D,3;2D,5" for two
        // effects with propId 3 and 5.
        if (stringBuilder.toString().isNotEmpty()) {
            stringBuilder.deleteCharAt(stringBuilder.toString().length - 1)
        }

        // An empty list leaves the builder empty and no report is sent; any non-empty list yields
        // at least one "2D,..." entry.
        if (!TextUtils.isEmpty(stringBuilder.toString())) {
            val param = ActionParam()
            param.param = stringBuilder.toString()
            param.type = "sticker_use"
            val item = ItemInfo()
            item.id = ""
            item.source = ""
            ActionReporter.report(param, item)
        }
    }
}
