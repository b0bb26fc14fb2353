/*
 * Declares a pair of show and hide calls for the beauty button.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface BeautyLayoutProtocol {

    fun showBeautyBtn()

    fun hideBeautyBtn()
}
