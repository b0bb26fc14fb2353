/*
 * Groups the beauty, prop, countdown and music state objects; each is created with the instance
 * and never replaced.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData

open class CameraBridgeData : IData {
    val beautyData = CommonBeautyData()
    val propData = CommonPropData()
    val countDownData = CommonCountDownData()
    val musicData = CommonMusicData()
}
