/*
 * Shows a sticker on a face while its trigger is inactive. finishedFlags keeps the previous call's
 * active value, so comparing it with the new one finds press and release edges: the listener is
 * told on each press, and each release adds one to prevTicks.
 */
package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * 未触发时显示，触发时隐藏；每次松开计数一次
 */
class CountedOnceTrigger : ITriggerAction {

    override fun check(
        pair: Pair<Sticker.StickerInfo, Face?>,
        active: Boolean,
        helper: StickerFrameManager,
        listener: OnTriggerStartListener?
    ): Boolean {
        // After one counted release with triggerMode 1, the sticker stays shown whatever active
        // is.
        if (helper.prevTicks[pair] == 1 && pair.first.triggerMode == 1) {
            return true
        }
        val finished = helper.finishedFlags[pair]
        helper.finishedFlags[pair] = active
        if (!finished!! && active) {
            listener?.onTriggerStart(TriggerEvent(pair, 1))
        }
        if (finished && !active) {
            helper.prevTicks[pair] = helper.prevTicks[pair]!! + 1
        }
        return !active
    }
}
