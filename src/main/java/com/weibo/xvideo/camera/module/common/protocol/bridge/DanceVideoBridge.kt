/*
 * Lets callers drive video playback: speed, play state, start, pause and seeking to an integer
 * progress.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

interface DanceVideoBridge {

    fun getSpeed(): Float

    fun setSpeed(speed: Float)

    fun isPlaying(): Boolean

    fun startVideo()

    fun pauseVideo()

    fun seekTo(progress: Int)
}
