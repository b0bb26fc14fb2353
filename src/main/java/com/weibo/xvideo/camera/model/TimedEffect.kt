package com.weibo.xvideo.camera.model

/**
 * A watermark image drawn at x, y in video pixels, at scale; scale defaults to 1.
 */
class TimedEffect {
    var imagePath: String? = null
    var x: Int = 0
    var y: Int = 0
    var scale: Float = 1f
}
