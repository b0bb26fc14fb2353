/*
 * Holds the count-down length in seconds, which is zero until a segment writes it.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData

class CountDownData : IData {
    var countDownTime = 0
}
