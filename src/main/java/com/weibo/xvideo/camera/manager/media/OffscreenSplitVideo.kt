package com.weibo.xvideo.camera.manager.media

import com.weibo.lib.media.transcode.OffscreenVideo
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput

/**
 * An OffscreenVideo whose first render is a split input: each frame goes through the split
 * input's two pipelines, then through the renders added here (over the whole frame).
 */
class OffscreenSplitVideo(input: String, splitInput: HorizontalSplitInput) : OffscreenVideo(input) {

    interface IVideoRenderListener : OffscreenVideo.IVideoRenderListener

    init {
        // Added in init, before any render a caller can add, so the split input always comes first
        // in the chain.
        addRender(splitInput)
    }
}
