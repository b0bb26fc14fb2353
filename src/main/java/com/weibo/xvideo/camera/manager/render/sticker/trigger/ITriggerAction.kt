package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager

/**
 * Per-frame visibility rule for one sticker on one face; state lives in the helper's maps keyed by
 * the same pair.
 */
interface ITriggerAction {

    /**
     * Returns whether to draw the sticker this frame; active is the current trigger state.
     */
    fun check(pair: Pair<Sticker.StickerInfo, Face>,
              active: Boolean,
              helper: StickerFrameManager,
              listener: OnTriggerStartListener?): Boolean
}
