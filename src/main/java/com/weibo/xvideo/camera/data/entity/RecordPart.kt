package com.weibo.xvideo.camera.data.entity

class RecordPart {
    var durationMs: Long = 0
    var speed = 1f
    val realDuration: Float
        get() = durationMs / speed
    var path: String? = null
    var mode: Int? = null
    var facing: Int? = null
    var flash: Int? = null
    var index: Int = 0
    var width: Int = 0
    var height: Int = 0
    var thumbnailPath: String? = null
    var rotation: Int = 0
    var mirrored: Boolean? = null
    var muted: Boolean? = null

    /**
     * Every new part starts with mode 2, facing and flash -1, and mirrored and muted false, so
     * these nullable fields begin non-null.
     */
    init {
        mode = 2
        facing = -1
        flash = -1
        mirrored = false
        muted = false
    }
}
