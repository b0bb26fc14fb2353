/*
 * Trigger action whose check returns true until a trigger has been seen, and false from then on.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 一直显示, 触发后隐藏
 */
class ActionHideAlways : ITriggerAction {
    /**
     * The first triggered call still returns true and fires code 7. After that, the stored true is
     * never overwritten, so only cleared state, as after clearAll or after losing the face, brings
     * back true.
     */
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val last = helper.triggerStates[pair]!!
        if (last) {
            return false
        } else if (!last && trigger) {
            listener?.onTriggerStart(TriggerEvent(pair, 7))
        }
        helper.triggerStates[pair] = trigger
        return true
    }
}
