package com.weibo.xvideo.camera.model

class VideoEditConfig {
    var title: String? = null
    /**
     * propId and filterId default to -1; the nullable fields are null when the recording had no
     * value for them (no bridge, no prop or no filter).
     */
    var speedType: Int? = 2
    var propId: Int? = -1
    var filterId: Int? = -1
    var faceLevel: Int = 0
    var eyeLevel: Int = 0
    var whiteLevel: Int = 0
    var buffingLevel: Int = 0
    var duration: Long = 0
    var flashOn: Boolean? = false
    var cameraFront: Boolean? = false
    var speed: Float = 1F

    /**
     * Playback length after speed; 10000 at speed 2 gives 5000. Speed 0 yields Infinity.
     */
    fun getScaledDuration(): Float = duration / speed
}
