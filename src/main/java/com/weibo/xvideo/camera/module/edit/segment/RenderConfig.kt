package com.weibo.xvideo.camera.module.edit.segment

import com.weibo.lib.glcore.FBORender

/**
 * The renders the edit's export draws over the clip, in order.
 */
class RenderConfig {
    /**
     * Filled through VideoEditData.RenderGroup, which keeps out nulls and duplicates.
     */
    val renderList = ArrayList<FBORender>()
}
