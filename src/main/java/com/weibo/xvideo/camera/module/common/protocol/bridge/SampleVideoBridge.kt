/*
 * Playback controls for a sample video: query state, seek, pause, start, set speed.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

interface SampleVideoBridge {
    fun isPlaying(): Boolean
    fun seekTo(progress: Int)
    fun pauseVideo()
    fun startVideo()
    fun setSpeed(speed: Float)
}
