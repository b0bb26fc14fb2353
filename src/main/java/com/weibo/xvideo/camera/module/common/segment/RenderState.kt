package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.model.MediaClip

/**
 * Render state shared across segments; pipeline and filters stay null until set.
 */
open class RenderState : IData {
    var pipeline: RenderPipeline? = null

    var filter: MediaClip? = null

    var whiteFilter: MediaClip? = null

    var buffingFilter: MediaClip? = null

    var eyeFilter: MediaClip? = null

    var faceFilter: MediaClip? = null

    var whiteLevel = 0

    var buffingLevel = 0

    var eyeLevel = 0

    var faceLevel = 0
}
