/*
 * Hides a sticker until its trigger is first active, then shows it from then on.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 触发前隐藏，触发一次后持续显示
 */
class HeldEdgeTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        val finished = helper.finishedFlags[pair]!!
        if (finished) {
            return true
        }
        if (!finished && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 6))
        }
        // The flag is never cleared here. The first active call stays hidden but notifies the
        // listener, and every later call returns true.
        helper.finishedFlags[pair] = active
        return false
    }
}
