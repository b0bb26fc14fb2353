/*
 * Shows a sticker only while its trigger is active. The listener is told on each press, and each
 * release adds one to prevTicks; both are found by comparing with the previous active value kept
 * in finishedFlags.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 触发时显示；每次松开计数一次
 */
class PressedTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // After one release with triggerMode 1, the sticker stays hidden.
        if (helper.prevTicks[pair] == 1 && pair.first.triggerMode == 1) {
            return false
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 1))
        }
        if (finished && !active) {
            helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
        }
        return active
    }
}
