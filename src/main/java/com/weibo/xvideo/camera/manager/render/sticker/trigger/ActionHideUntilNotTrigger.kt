/*
 * Trigger action whose check returns false while the trigger is held and true otherwise, counting
 * each release in playCounts.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * 触发时隐藏, 直到非触发事件再显示
 */
class ActionHideUntilNotTrigger : ITriggerAction {
    override fun check(pair: Pair<Sticker.Component, Face?>, trigger: Boolean, helper: StickerRenderHelper, listener: OnTriggerStartListener?): Boolean {
        val playCount = helper.playCounts[pair]
        // When again is 1, the first release sets playCounts to 1. From then on, check returns
        // true without reading the trigger. With other values of again, releases keep being
        // counted with no effect here.
        if (playCount != null && playCount == 1 && pair.first.again == 1) {
            return true
        }
        val last = helper.triggerStates[pair]!!
        helper.triggerStates[pair] = trigger
        if (!last && trigger && listener != null) {
            listener.onTriggerStart(TriggerEvent(pair, 1))
        }
        if (last && !trigger) {
            helper.playCounts[pair] = helper.playCounts[pair]!! + 1
        }
        return !trigger
    }
}
