package com.weibo.xvideo.camera.manager.render.sticker

import android.os.SystemClock

/**
 * Counts a render's drawn frames: fps is the count of the last whole second, 0 until one second
 * has been drawn.
 */
class FrameRateCounter {

    var fps = 0
        private set
    private var start = 0L
    private var frames = 0

    fun onFrame(now: Long = SystemClock.elapsedRealtime()) {
        if (frames == 0) {
            start = now
        }
        frames++
        if (now - start >= 1000) {
            // The frame that closes a second opens the next one. Thirty-one frames from 0 to 1000
            // ms give 30, and the count restarts at 1.
            fps = frames - 1
            frames = 1
            start = now
        }
    }
}
