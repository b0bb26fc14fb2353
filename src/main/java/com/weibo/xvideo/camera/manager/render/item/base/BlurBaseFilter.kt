package com.weibo.xvideo.camera.manager.render.item.base

import com.weibo.xvideo.camera.manager.render.beautify.EyeEnlargeFilter
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Beauty entry 2 of FilterManager.createBaseFilter (大眼); its level is the renderer's progress.
 */
class BlurBaseFilter : MediaClip() {

    init {
        name = "大眼"
        // Only name and renderer are set, so no id or icon reaches MediaClip.
        renderer = EyeEnlargeFilter()
    }
}
