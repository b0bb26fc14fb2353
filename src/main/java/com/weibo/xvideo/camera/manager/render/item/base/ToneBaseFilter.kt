package com.weibo.xvideo.camera.manager.render.item.base

import com.weibo.xvideo.camera.manager.render.beautify.FaceSlimFilter
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Beauty entry 3 of FilterManager.createBaseFilter (瘦脸); its level is the renderer's progress.
 */
class ToneBaseFilter : MediaClip() {

    init {
        name = "瘦脸"
        // Slimming here uses FaceSlimFilter, while FaceSlimFace uses FaceSlimFaceRender instead.
        renderer = FaceSlimFilter()
    }
}
