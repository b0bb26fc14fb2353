package com.weibo.xvideo.camera.manager.render.filters.facebeauty

import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceEnlargeEyeRender

/**
 * Face beauty entry 2 of FiltersFactory.createFaceBeautyFilter; its level is the render's
 * progress.
 */
class FaceEnlargeEye : Filter() {

    init {
        // No id, icon or index is assigned, so this entry can't be matched by type.
        name = "大眼"
        render = FaceEnlargeEyeRender()
    }
}
