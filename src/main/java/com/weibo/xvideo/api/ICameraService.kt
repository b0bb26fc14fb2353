package com.weibo.xvideo.api

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The camera service that ARouter provides at "/camera/service", with the calls the publish step
 * makes: render the draft being published to an mp4, and take a cover frame from a video.
 */
interface ICameraService : IProvider {

    /**
     * Renders the current draft; onSuccess gets the mp4's path, onFailed a message.
     */
    fun renderVideo(watermark: Boolean, onSuccess: (String) -> Unit, onFailed: (String) -> Unit)

    /**
     * The path of an image of a frame of the video, or "" when none could be taken.
     */
    fun extractCover(path: String): String

    /**
     * Whether a camera screen is in front (an `xvideo://notice` link then opens nothing).
     */
    fun inCameraPage(): Boolean
}
