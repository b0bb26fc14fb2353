package com.weibo.xvideo.camera.module.common.protocol.bridge

/**
 * Count-down control; the time is in seconds and 0 means off.
 */
interface CountDownBridge {

    fun startCountDown()

    fun getCountDownTime(): Int

    /** Stops a running count-down without starting the recording (a no-op where none can be stopped from outside). */
    fun cancel() {}
}
