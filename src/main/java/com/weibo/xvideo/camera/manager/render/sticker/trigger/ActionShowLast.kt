/*
 * Trigger action that, on a trigger, plays the component through once and then holds its last
 * frame permanently. It detects the end of playback from the frame index restarting in the
 * helper's advanceFrame.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 播放到最后一帧, 然后一直停在最后一帧
 */
class ActionShowLast : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val playCount = helper.playCounts[pair]
        // After one finished playback, the index is pinned to length - 1 on every call and the
        // trigger is ignored.
        if (playCount != null && playCount == 1) {
            helper.frameIndices[pair] = pair.first.length - 1
            return true
        }
        val last = helper.triggerStates[pair]!!
        helper.triggerStates[pair] = trigger
        // Playback starts only if the current frame is not already the last, so a one-frame
        // component never starts.
        if (!last && trigger && pair.first.length - (helper.frameIndices[pair]!! + 1) > 0) {
            helper.activeFlags[pair] = true
            listener?.onTriggerStart(TriggerEvent(pair, 5))
        }
        if (helper.activeFlags[pair]!!) {
            // previousFrames above frameIndices means advanceFrame just restarted the frames, for
            // example 4 to 0 with length 5, which ends playback.
            if (helper.previousFrames[pair]!! > helper.frameIndices[pair]!!) {
                helper.activeFlags[pair] = false
                helper.frameIndices[pair] = pair.first.length - 1
                helper.playCounts[pair] = helper.playCounts[pair]!! + 1
            }
            return true
        }
        // While idle, the index is forced back to 0, so a later trigger starts from the beginning.
        helper.frameIndices[pair] = 0
        return false

    }
}
