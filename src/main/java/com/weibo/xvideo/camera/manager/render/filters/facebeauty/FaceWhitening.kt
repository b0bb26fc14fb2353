package com.weibo.xvideo.camera.manager.render.filters.facebeauty

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceWhiteningRender

/**
 * Face beauty entry 1 of FiltersFactory.createFaceBeautyFilter; its level is the render's
 * progress.
 */
class FaceWhitening : Filter() {

    init {
        // Type, path and index are left unset; the level reaches FaceWhiteningRender as its
        // progress.
        name = "美白"
        render = FaceWhiteningRender()
    }
}
