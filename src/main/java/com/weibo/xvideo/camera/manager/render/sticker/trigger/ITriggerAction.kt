package com.weibo.xvideo.camera.manager.render.sticker.trigger

import android.util.Pair
import com.weibo.xvideo.camera.manager.render.face.Face
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import com.weibo.xvideo.camera.manager.render.sticker.StickerFrameManager
import com.weibo.xvideo.camera.manager.render.sticker.StickerRenderHelper

/**
 * Per-frame visibility rule for one sticker on one face; state lives in the helper's maps keyed by
 * the same pair. The *Trigger rules serve StickerRenderer (StickerInfo, StickerFrameManager), the
 * Action* rules StickerRender (Component, StickerRenderHelper); each implements its own form.
 */
interface ITriggerAction {

    /**
     * Returns whether to draw the sticker this frame; active is the current trigger state.
     */
    fun check(pair: Pair<Sticker.StickerInfo, Face?>,
              active: Boolean,
              helper: StickerFrameManager,
              listener: OnTriggerStartListener?): Boolean = false

    fun check(pair: Pair<Sticker.Component, Face?>,
              trigger: Boolean,
              helper: StickerRenderHelper,
              listener: OnTriggerStartListener?): Boolean = false
}
