package com.weibo.xvideo.camera.data.entity

class RecordPart {
    var durationMs: Long = 0
    var speed = 1f
    val realDuration: Float
        get() = durationMs / speed
    var path: String? = null
    var speedType: Int? = null
    var propId: Int? = null
    var filterId: Int? = null
    var whiteLevel: Int = 0
    var buffingLevel: Int = 0
    var faceLevel: Int = 0
    var propTopics: String? = null
    var eyeLevel: Int = 0
    var flashOn: Boolean? = null
    var cameraFront: Boolean? = null

    /**
     * Every new part starts with speedType 2, propId and filterId -1, and flashOn and cameraFront
     * false, so these nullable fields begin non-null.
     */
    init {
        speedType = 2
        propId = -1
        filterId = -1
        flashOn = false
        cameraFront = false
    }
}
