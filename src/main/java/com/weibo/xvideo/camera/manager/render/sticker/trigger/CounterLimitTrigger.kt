/*
 * Shows a sticker while it is triggered, and after release plays its remaining frames once, then
 * hides it and rewinds to frame 0. Presses notify the listener, and each finished play adds one to
 * prevTicks.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 松开后播放一遍，然后隐藏
 */
class CounterLimitTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // After one finished play with triggerMode 1, the sticker stays hidden.
        if (helper.prevTicks[pair] == 1 && pair.first.triggerMode == 1) {
            return false
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 3))
        } else if (finished && active) {
            // 持续触发中，无需处理
        } else if (finished && !active) {
            // pendingFlags is set only when the current index is below frameCount - 1, so some
            // frames remain to play.
            if (pair.first.frameCount - (helper.frameIndexes[pair]!! + 1) > 0) {
                helper.pendingFlags[pair] = true
            }
        } else {
            if (!helper.pendingFlags[pair]!!) {
                helper.frameIndexes[pair] = 0
                return false
            }
            // A previous index above the current one means playback wrapped, for example 9 then 0,
            // so the single play is done.
            if (helper.prevFrameIndexes[pair]!! > helper.frameIndexes[pair]!!) {
                helper.pendingFlags[pair] = false
                helper.frameIndexes[pair] = 0
                helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
                return false
            }
        }
        return true
    }
}
