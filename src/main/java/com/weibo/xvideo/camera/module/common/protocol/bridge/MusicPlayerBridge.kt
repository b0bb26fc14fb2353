package com.weibo.xvideo.camera.module.common.protocol.bridge

import com.weibo.xvideo.base.module.draft.VideoDraftSound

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

    fun setSpeed(speed: Float)

    /** The chosen music with its cut file; null when none is chosen. */
    fun getMusicInfo(): VideoDraftSound?
}
