package com.weibo.xvideo.api

import com.alibaba.android.arouter.facade.template.IProvider
import com.weibo.xvideo.base.module.draft.VideoDraft

/**
 * The camera service that ARouter provides at "/camera/service": render the draft being published
 * to an mp4, take a cover frame or the sound from a video, and tell whether the camera is open.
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
     * Copies the video's sound into output; true when it was written.
     */
    fun extractAudio(videoPath: String, output: String): Boolean

    /**
     * The length of an audio file, in µs.
     */
    fun getAudioDuration(audioPath: String): Long

    /**
     * True while the camera or the edit screen is open.
     */
    fun inCameraPage(): Boolean

    /**
     * Renders the current timeline of the edit screens; onSuccess gets the mp4's path.
     */
    fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit)

    /**
     * The draft of the video being published, or null.
     */
    fun getVideoDraft(): VideoDraft?
}
