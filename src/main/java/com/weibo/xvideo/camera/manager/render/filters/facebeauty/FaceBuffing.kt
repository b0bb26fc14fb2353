package com.weibo.xvideo.camera.manager.render.filters.facebeauty

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender

/**
 * Face beauty entry 0 of FiltersFactory.createFaceBeautyFilter; its level is the render's
 * progress.
 */
class FaceBuffing : Filter() {

    init {
        // Only name and render are set here; type, path and index keep Filter's own values.
        name = "磨皮"
        render = FaceBuffingRender()
    }
}
