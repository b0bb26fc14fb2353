package com.weibo.xvideo.camera.model

class VideoEditConfig {
    var title: String? = null
    /**
     * startIndex and endIndex default to -1; the nullable fields may be null after
     * deserialization.
     */
    var quality: Int? = 2
    var startIndex: Int? = -1
    var endIndex: Int? = -1
    var offsetX: Int = 0
    var offsetY: Int = 0
    var width: Int = 0
    var height: Int = 0
    var duration: Long = 0
    var muted: Boolean? = false
    var reversed: Boolean? = false
    var speed: Float = 1F

    /**
     * Playback length after speed; 10000 at speed 2 gives 5000. Speed 0 yields Infinity.
     */
    fun getScaledDuration(): Float = duration / speed
}
