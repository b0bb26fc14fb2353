package com.weibo.xvideo.camera.model

/**
 * Effect window from startMs to endMs; speed defaults to 1.
 */
class TimedEffect {
    var name: String? = null
    var startMs: Int = 0
    var endMs: Int = 0
    var speed: Float = 1f
}
