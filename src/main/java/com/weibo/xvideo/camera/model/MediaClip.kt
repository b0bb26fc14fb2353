package com.weibo.xvideo.camera.model

import com.weibo.lib.glcore.GlFilter

/**
 * Open so clip kinds can subclass; startTime and type default to 0.
 */
open class MediaClip {
    var name: String? = null
    var path: String? = null
    var renderer: GlFilter? = null
    var startTime: Int = 0
    var type: Int = 0
}
