/*
 * Serializable bundle of a top margin, draft sound, challenge, video path, prop topics and two
 * nullable sample ids.
 */
package com.weibo.xvideo.camera.data.entity

import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.module.draft.VideoDraftSound

import java.io.Serializable

class VideoInfo : Serializable {

    var marginTop: Int = 0
    var musicInfo: VideoDraftSound? = null
    var challenge: Challenge? = null
    var videoPath: String? = null
    var propTopics: String? = null

    /**
     * A null sample id means none was set.
     */
    var sampleDanceLid: Long? = null
    var sampleFramedLid: Long? = null

    companion object {
        const val COVER_PLACEHOLDER = "cover_placeholder"
        /**
         * A fixed serialVersionUID keeps Java serialization consistent while fields stay
         * compatible.
         */
        private const val serialVersionUID: Long = 42
    }
}
