package com.weibo.xvideo.camera.manager.render.pipeline

import android.hardware.Camera
import android.net.Uri
import com.weibo.xvideo.camera.manager.render.builder.EZFilter

/**
 * The preview pipeline builder under the name the camera and dance segments use; see [EZFilter].
 */
@Suppress("DEPRECATION")
object PreviewPipelineBuilder {
    /**
     * The suppression covers the deprecated android.hardware.Camera API that these parameters use.
     */
    fun create(camera: Camera, previewSize: Camera.Size) = EZFilter.input(camera, previewSize)

    fun createVideoSource(uri: Uri) = EZFilter.input(uri)
}
