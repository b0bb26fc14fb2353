/*
 * Lets callers pass a nullable recordable render, set a float maximum duration, stop recording,
 * and query the empty and recording states.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

import com.weibo.lib.media.record.RecordableRender

interface RecordBridge {

    fun setRecordableRender(recordable: RecordableRender?)

    fun setRecordMaxDuration(maxDuration: Float)

    fun stopRecord()

    fun isEmpty(): Boolean

    fun isRecording(): Boolean
}
