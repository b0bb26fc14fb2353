package com.weibo.xvideo.camera.manager.render.item.base

import com.weibo.xvideo.camera.manager.render.beautify.BrightnessFilter
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Beauty entry 0 of FilterManager.createBaseFilter (美白); its level is the renderer's progress.
 */
class NoneBaseFilter : MediaClip() {

    init {
        name = "美白"
        // Whitening here uses BrightnessFilter, not the FaceWhiteningRender that FaceWhitening
        // uses.
        renderer = BrightnessFilter()
    }
}
