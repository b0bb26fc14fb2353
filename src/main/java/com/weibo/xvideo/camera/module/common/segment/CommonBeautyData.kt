package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.model.MediaClip

/**
 * These fields are left unset or zero until a segment fills them in.
 */
open class CommonBeautyData : IData {
    var pipeline: RenderPipeline? = null
    var firstFilter: MediaClip? = null
    var secondFilter: Filter? = null
    var thirdFilter: Filter? = null
    var fourthFilter: Filter? = null
    var fifthFilter: Filter? = null
    var smoothness: Int = 0
    var whitening: Int = 0
    var ruddiness: Int = 0
    var slimming: Int = 0
}
