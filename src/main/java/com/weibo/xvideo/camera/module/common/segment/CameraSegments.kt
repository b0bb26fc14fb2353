/*
 * Bundles four shared data objects, created with the holder; the references are read-only, but
 * their contents can still change.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData

open class CameraSegments : IData {

    val renderState = RenderState()

    val settings = EffectSegmentData()

    val countDownData = CountDownData()

    val selection = SelectionData()
}
