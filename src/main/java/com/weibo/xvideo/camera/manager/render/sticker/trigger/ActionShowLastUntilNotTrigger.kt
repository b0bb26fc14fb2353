/*
 * Trigger action that returns true from the trigger onward and lets the frames cycle while the
 * trigger is held. After release, it plays on until the frames restart, then holds the last frame
 * permanently.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 触发结束后播放到最后一帧, 之后停在最后一帧
 */
class ActionShowLastUntilNotTrigger : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val playCount = helper.playCounts[pair]
        // Once a playback has finished, the last frame is pinned on every call.
        if (playCount != null && playCount == 1) {
            helper.frameIndices[pair] = pair.first.length - 1
            return true
        }
        val last = helper.triggerStates[pair]!!
        helper.triggerStates[pair] = trigger
        // A rising edge or a held trigger both return true. Meanwhile advanceFrame keeps cycling
        // frames, and a restart does not end playback.
        if (!last && trigger) {
            listener?.onTriggerStart(TriggerEvent(pair, 8))
        } else if (last && trigger) {
        } else if (last && !trigger) {
            // On release, playback continues only if the current frame is not the last one. If
            // released on the last frame, the next idle call resets the index to 0 and returns
            // false.
            if (pair.first.length - (helper.frameIndices[pair]!! + 1) > 0) {
                helper.activeFlags[pair] = true
            }
        } else {
            // Idle with no playback pending: reset to frame 0 and return false.
            if (!helper.activeFlags[pair]!!) {
                helper.frameIndices[pair] = 0
                return false
            }
            // A restart recorded by advanceFrame after release ends playback and pins the last
            // frame.
            if (helper.previousFrames[pair]!! > helper.frameIndices[pair]!!) {
                helper.activeFlags[pair] = false
                helper.frameIndices[pair] = pair.first.length - 1
                helper.playCounts[pair] = helper.playCounts[pair]!! + 1
            }
        }
        return true
    }
}
