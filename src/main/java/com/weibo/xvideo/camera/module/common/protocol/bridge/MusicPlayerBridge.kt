package com.weibo.xvideo.camera.module.common.protocol.bridge

/**
 * Music playback control; id, path and cover may be null when no music is chosen.
 */
interface MusicPlayerBridge {

    fun getMusicId(): String?

    fun getMusicPath(): String?

    fun getMusicCover(): String?

    fun seekTo(progress: Int)

    fun load()

    fun start()

    fun pause()

    fun stop()
}
