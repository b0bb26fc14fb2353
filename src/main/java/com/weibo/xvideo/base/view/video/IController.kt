/*
 * Receives playback state changes plus optional loading, progress, time and buffered-progress
 * updates from a video view.
 */
package com.weibo.xvideo.base.view.video

interface IController {

    fun reset()

    fun update(state: VideoPlayer.PlaybackState)

    fun showLoading(loading: Boolean) {
    }

    fun setProgress(progress: Int) {
    }

    fun setStartTime(time: Int) {
    }

    fun setEndTime(time: Int) {
    }

    fun setSecondaryProgress(progress: Int) {
    }

}
