/*
 * Declares a pair of show and hide calls for the music button.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface MusicLayoutProtocol {

    fun showMusicBtn()

    fun hideMusicBtn()
}
