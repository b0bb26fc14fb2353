/*
 * Plays a sticker's frames once from the press onward, whether or not the trigger stays held, then
 * holds it on the last frame. Once prevTicks is 1, every call pins and shows that last frame.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 触发后播放一遍，停在最后一帧
 */
class CounterReleaseTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        if (helper.prevTicks[pair] == 1) {
            helper.frameIndexes[pair] = pair.first.frameCount - 1
            return true
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            // A press starts a play only if frames remain after the current index, and only then
            // is the listener told.
            if (pair.first.frameCount - (helper.frameIndexes[pair]!! + 1) > 0) {
                helper.pendingFlags[pair] = true
                listener?.onTriggerStart(TriggerEvent(pair, 5))
            }
        }
        if (helper.pendingFlags[pair]!!) {
            if (helper.prevFrameIndexes[pair]!! > helper.frameIndexes[pair]!!) {
                helper.pendingFlags[pair] = false
                helper.frameIndexes[pair] = pair.first.frameCount - 1
                helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
            }
            return true
        }
        // With no play pending, rewinds to frame 0 and hides, so a press made while on the last
        // frame leaves the sticker hidden.
        helper.frameIndexes[pair] = 0
        return false
    }
}
