/*
 * Trigger action that mirrors the hide-always one: check returns false until a trigger is seen,
 * and true from then on.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 触发前不显示, 触发后一直显示
 */
class ActionShowAlways : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val last = helper.triggerStates[pair]!!
        // The triggered call itself stores true but still returns false and fires code 6.
        // Returning true starts on the next call and lasts until the stored state is cleared.
        if (last) {
            return true
        } else if (!last && trigger) {
            listener?.onTriggerStart(TriggerEvent(pair, 6))
        }
        helper.triggerStates[pair] = trigger
        return false
    }
}
