package com.weibo.xvideo.api

import com.alibaba.android.arouter.facade.template.IProvider
import com.weibo.xvideo.base.module.draft.VideoDraft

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

    /** Processes the recorded draft for publishing; onSuccess gets the video's path. */
    fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit)

    fun getVideoDraft(): VideoDraft?

    /** Writes the audio track of the video to output; false when it could not. */
    fun extractAudio(videoPath: String, output: String): Boolean

    fun getAudioDuration(audioPath: String): Long
}
