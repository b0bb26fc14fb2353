/*
 * Holds three fixed mode values and the current mode, which starts at the first.
 */
package com.weibo.xvideo.content.manager

/**
 * 视频播放模式管理器
 */
object VideoPlayModeManager {

    val firstMode = 10000
    val secondMode = 10001
    val thirdMode = 10002

    var currentMode: Int = firstMode

}
