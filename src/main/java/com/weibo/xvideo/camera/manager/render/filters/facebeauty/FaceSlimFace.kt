package com.weibo.xvideo.camera.manager.render.filters.facebeauty

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceSlimFaceRender

/**
 * Face beauty entry 3 of FiltersFactory.createFaceBeautyFilter; its level is the render's
 * progress.
 */
class FaceSlimFace : Filter() {

    init {
        // Only name and render are set; each instance creates a new FaceSlimFaceRender.
        name = "瘦脸"
        render = FaceSlimFaceRender()
    }
}
