/*
 * Shows a sticker until its trigger is first active, then hides it for good.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 触发前显示，触发一次后不再显示
 */
class RisingEdgeTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // The map entry must already exist, or !! throws.
        val finished = helper.finishedFlags[pair]!!
        if (finished) {
            return false
        }
        if (!finished && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 7))
        }
        // The first active call still returns true and notifies the listener. It latches the flag,
        // so every later call takes the early false return.
        helper.finishedFlags[pair] = active
        return true
    }
}
