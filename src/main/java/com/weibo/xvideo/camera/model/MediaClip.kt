package com.weibo.xvideo.camera.model

import com.weibo.lib.glcore.GlFilter

/**
 * Open so clip kinds can subclass; id and color default to 0.
 */
open class MediaClip {
    var name: String? = null
    var path: String? = null
    var renderer: GlFilter? = null
    var id: Int = 0
    var color: Int = 0
}
