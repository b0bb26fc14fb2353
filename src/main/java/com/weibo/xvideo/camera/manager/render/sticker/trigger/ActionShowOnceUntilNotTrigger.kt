/*
 * Decides on each frame whether a sticker component is drawn, keeping per component and face state
 * in the helper's shared maps. A rising trigger edge sends a start event. After the trigger ends,
 * a clip that still has frames left plays on to its end, and its play count goes up when the frame
 * index wraps.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair

import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 效果1次，直到触发消失后，才会消失
 * 区别于actionShowUntilNotTrigger，此action即使触发一次不消失，只播一次
 */
class ActionShowOnceUntilNotTrigger : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val pc = helper.playCounts[pair]
        // Once one play is counted and the component's again value is 1, the component is never
        // shown again.
        if (pc == null || pc != 1 || pair.first.again != 1) {
            val lastTrigger = helper.triggerStates[pair]
            helper.triggerStates[pair] = trigger
            // The new state is stored before this check, so the pair's trigger state must be
            // seeded before the first call or it throws.
            if (lastTrigger == null) {
                throw NullPointerException()
            }
            if (!lastTrigger && trigger) {
                listener?.onTriggerStart(TriggerEvent(pair, 3))
            } else if (lastTrigger && trigger) {
                // still triggered: keep showing
            } else if (lastTrigger && !trigger) {
                // Frames left after the current one: with length 30 at index 12 this is 17, so the
                // clip is marked to finish; at index 29 it is 0.
                val remainLength = pair.first.length - (helper.frameIndices[pair]!! + 1)
                if (remainLength > 0) {
                    helper.activeFlags[pair] = true
                }
            } else {
                if (helper.activeFlags[pair]!!) {
                    // A previous frame above the current one means the index wrapped back to the
                    // start, so the finishing play is over.
                    if (helper.previousFrames[pair]!! > helper.frameIndices[pair]!!) {
                        helper.activeFlags[pair] = false
                        helper.frameIndices[pair] = 0
                        helper.playCounts[pair] = helper.playCounts[pair]!! + 1
                        return false
                    }
                } else {
                    helper.frameIndices[pair] = 0
                    return false
                }
            }
            return true
        }
        return false
    }
}
