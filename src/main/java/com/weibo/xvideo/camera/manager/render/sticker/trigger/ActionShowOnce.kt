/*
 * Trigger action that, on a trigger, plays the component from its current frame to the end, then
 * returns false with the index back at frame 0.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 从0帧到播放到最后一帧
 */
class ActionShowOnce : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val playCount = helper.playCounts[pair]
        // When again is 1, one finished playback makes check return false permanently; with other
        // values, the component can be triggered again.
        if (playCount != null && playCount == 1 && pair.first.again == 1) {
            return false
        }
        val last = helper.triggerStates[pair]!!
        helper.triggerStates[pair] = trigger
        // Only a current frame that is not the last one allows a start, so a one-frame component
        // never plays. A new rising edge during playback fires code 4 again but does not restart
        // the frames.
        if (!last && trigger && pair.first.length - (helper.frameIndices[pair]!! + 1) > 0) {
            helper.activeFlags[pair] = true
            listener?.onTriggerStart(TriggerEvent(pair, 4))
        }
        if (helper.activeFlags[pair]!!) {
            // A restart recorded by advanceFrame ends playback, and the call that sees the restart
            // already returns false.
            if (helper.previousFrames[pair]!! > helper.frameIndices[pair]!!) {
                helper.activeFlags[pair] = false
                helper.frameIndices[pair] = 0
                helper.playCounts[pair] = helper.playCounts[pair]!! + 1
                return false
            }
            return true
        }
        // While idle, the index is held at 0 so the next playback begins at the first frame.
        helper.frameIndices[pair] = 0
        return false

    }
}
