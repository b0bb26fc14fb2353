/*
 * Declares a pair of show and hide calls for the prop button.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface PropLayoutProtocol {

    fun showPropBtn()

    fun hidePropBtn()
}
