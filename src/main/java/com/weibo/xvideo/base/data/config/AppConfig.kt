package com.weibo.xvideo.base.data.config

object AppConfig {
    /**
     * Must be assigned before any read, or access throws UninitializedPropertyAccessException.
     */
    lateinit var config: Config

    /** Shows each push received in a dialog too (a debug switch; off). */
    var isPushDebug = false

    data class Config(
        val debug: Boolean,
        private val applicationId: String,
        val versionCode: Int,
        val versionName: String,
        val aboutVersion: String,
        val buildTime: String,
        val hostRelease: Boolean
    ) {
        /**
         * The stored channel is read again for each new version code.
         */
        val channelVersion: Int
            get() = versionCode
    }
}
