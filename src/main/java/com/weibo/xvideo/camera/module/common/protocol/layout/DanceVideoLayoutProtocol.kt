/*
 * Declares two boolean queries plus show and hide calls for the follow button.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface DanceVideoLayoutProtocol {

    fun isShowCameraFront(): Boolean

    fun isCancelFollow(): Boolean

    fun showFollowBtn()

    fun hideFollowBtn()
}
