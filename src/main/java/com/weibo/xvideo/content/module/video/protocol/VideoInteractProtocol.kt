package com.weibo.xvideo.content.module.video.protocol

interface VideoInteractProtocol {
    fun updateDanmuView()
    /**
     * Handles a double tap at view coordinates x and y.
     */
    fun doubleClick(x: Float, y: Float)
    /** Shows the status's author again (a pushed status gets it with its video). */
    fun updateAuthor()
}
