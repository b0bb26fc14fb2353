package com.weibo.xvideo.camera.module.common.protocol.bridge

/**
 * Count-down control; the time is in seconds and 0 means off.
 */
interface CountDownBridge {

    fun startCountDown()

    fun getCountDownTime(): Int
}
