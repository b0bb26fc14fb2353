/*
 * Mutable beauty state: a render pipeline, a media clip filter, four Filter slots and an integer
 * level for each. Every field starts as null or zero.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.model.MediaClip

open class CommonBeautyData : IData {
    var pipeline: RenderPipeline? = null
    var filter: MediaClip? = null
    var whiteFilter: Filter? = null
    var buffingFilter: Filter? = null
    var eyeFilter: Filter? = null
    var faceFilter: Filter? = null
    var whiteLevel: Int = 0
    var buffingLevel: Int = 0
    var eyeLevel: Int = 0
    var faceLevel: Int = 0
}
