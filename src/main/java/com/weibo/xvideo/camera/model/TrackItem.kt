/*
 * Track entry of a fixed type that holds an optional clip; layer starts at 1.
 */
package com.weibo.xvideo.camera.model

class TrackItem constructor(val type: Int) {
    var label: String? = null
    var index: Int = 0
    var selected: Boolean = false
    var clip: MediaClip? = null
    var layer: Int = 1

    companion object
}
