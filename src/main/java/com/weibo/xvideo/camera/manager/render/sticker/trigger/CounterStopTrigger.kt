/*
 * Plays a sticker's frames once from the press onward, then hides it and rewinds to frame 0.
 * pendingFlags keeps the play going after the trigger is released, and prevTicks counts finished
 * plays.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 触发后播放一遍，然后隐藏
 */
class CounterStopTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // With triggerMode 1 the sticker plays only once, and later calls hide it.
        if (helper.prevTicks[pair] == 1 && pair.first.triggerMode == 1) {
            return false
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            if (pair.first.frameCount - (helper.frameIndexes[pair]!! + 1) > 0) {
                helper.pendingFlags[pair] = true
                listener?.onTriggerStart(TriggerEvent(pair, 4))
            }
        }
        if (helper.pendingFlags[pair]!!) {
            // A falling index, for example prevFrameIndexes 9 and frameIndexes 0, marks the end of
            // the play, and the sticker is hidden from that call on.
            if (helper.prevFrameIndexes[pair]!! > helper.frameIndexes[pair]!!) {
                helper.pendingFlags[pair] = false
                helper.frameIndexes[pair] = 0
                helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
                return false
            }
            return true
        }
        helper.frameIndexes[pair] = 0
        return false
    }
}
