package com.weibo.xvideo.camera.manager.render.source

import android.net.Uri
import com.weibo.xvideo.camera.manager.render.builder.EZFilter

/**
 * The video source builder under the name the edit player uses; see [EZFilter].
 */
object PreviewPipelineBuilder {
    /**
     * Returns exactly what EZFilter.input(uri) returns.
     */
    fun sourceFor(uri: Uri) = EZFilter.input(uri)
}
