/*
 * Holds the chosen countdown length in seconds; zero means off.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData

class CommonCountDownData : IData {
    var countDownTime: Int = 0
}
