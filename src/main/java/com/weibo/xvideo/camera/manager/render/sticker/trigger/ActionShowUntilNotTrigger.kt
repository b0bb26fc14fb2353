/*
 * Shows a sticker component only while its trigger is held. It sends a start event on each rising
 * edge and counts a play on each falling edge, using the helper's per-pair maps.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair

import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 效果播放1次，直到触发消失才会消失
 */
class ActionShowUntilNotTrigger : ITriggerAction {

    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val pc = helper.playCounts[pair]
        // After one counted play, a component whose again value is 1 stays hidden.
        if (pc == null || pc != 1 || pair.first.again != 1) {
            val lastTrigger = helper.triggerStates[pair]
            helper.triggerStates[pair] = trigger
            if (lastTrigger == null) {
                throw NullPointerException()
            }
            if (!lastTrigger && trigger) {
                listener?.onTriggerStart(TriggerEvent(pair, 1))
            }
            if (lastTrigger && !trigger) {
                helper.playCounts[pair] = helper.playCounts[pair]!! + 1
            }
            // Visibility follows the current trigger directly; the frame index is not touched
            // here.
            return trigger
        }
        return false
    }
}
