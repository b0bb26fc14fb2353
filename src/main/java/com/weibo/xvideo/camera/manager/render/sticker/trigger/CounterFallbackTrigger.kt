/*
 * Shows a sticker while it is triggered, and after release plays its remaining frames once, then
 * keeps it pinned on the last frame; pendingFlags marks a play in progress and prevTicks counts
 * finished plays.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 松开后播放一遍，停在最后一帧
 */
class CounterFallbackTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // Once prevTicks is 1, pins and shows the last frame, whatever triggerMode is.
        if (helper.prevTicks[pair] == 1) {
            helper.frameIndexes[pair] = pair.first.frameCount - 1
            return true
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 8))
        } else if (finished && active) {
            // 持续触发中，无需处理
        } else if (finished && !active) {
            // Plays on only if frames remain: with frameCount 10, index 3 leaves 6, while index 9
            // leaves 0 and the next idle call hides the sticker.
            if (pair.first.frameCount - (helper.frameIndexes[pair]!! + 1) > 0) {
                helper.pendingFlags[pair] = true
            }
        } else {
            if (!helper.pendingFlags[pair]!!) {
                helper.frameIndexes[pair] = 0
                return false
            }
            if (helper.prevFrameIndexes[pair]!! > helper.frameIndexes[pair]!!) {
                helper.pendingFlags[pair] = false
                helper.frameIndexes[pair] = pair.first.frameCount - 1
                helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
                return true
            }
        }
        return true
    }
}
