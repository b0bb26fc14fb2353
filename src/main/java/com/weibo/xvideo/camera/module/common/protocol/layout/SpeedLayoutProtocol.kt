/*
 * Declares a pair of show and hide calls for the speed tab.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface SpeedLayoutProtocol {

    fun showSpeedTab()

    fun hideSpeedTab()
}
