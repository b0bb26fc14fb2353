package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Render state shared across segments; pipeline and items stay null until set.
 */
open class RenderState : IData {
    var pipeline: RenderPipeline? = null

    var beautyItem: MediaClip? = null

    var propItem: MediaClip? = null

    var musicItem: MediaClip? = null

    var recordItem: MediaClip? = null

    var speedItem: MediaClip? = null

    var beautyLevel = 0

    var propIndex = 0

    var musicIndex = 0

    var speedIndex = 0
}
