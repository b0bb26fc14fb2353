/*
 * Starts a track after a delay, unless the track was paused in the meantime.
 */
package com.weibo.xvideo.content.view.danmu

internal class StartRunnable(private val view: DanmuTextView) : Runnable {

    override fun run() {
        if (view.state != DanmuTextView.getPausedState()) {
            view.start()
        }
    }
}
