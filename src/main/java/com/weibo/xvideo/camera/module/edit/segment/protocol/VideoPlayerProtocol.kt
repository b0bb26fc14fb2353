/*
 * Contract for a player offering load, start and pause operations.
 */
package com.weibo.xvideo.camera.module.edit.segment.protocol

interface VideoPlayerProtocol {

    fun load()


    fun start()

    fun pause()
}
