package com.weibo.xvideo.camera.manager.render.item.base

import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Beauty entry 1 of FilterManager.createBaseFilter (磨皮); its level is the renderer's progress.
 */
class GrainBaseFilter : MediaClip() {

    init {
        name = "磨皮"
        // The render class FaceBuffing also uses; each instance builds its own.
        renderer = FaceBuffingRender()
    }
}
