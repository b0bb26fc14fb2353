/*
 * Places one watermark image at x, y, with scale defaulting to 1.
 */
package com.weibo.xvideo.camera.data.entity

class Watermark {
    var x: Int = 0
    var y: Int = 0
    var imagePath: String? = null
    var scale = 1f
}
