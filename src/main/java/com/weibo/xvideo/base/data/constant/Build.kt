/*
 * Process-wide holder for build metadata. setConfig must run before getConfig, because reading the
 * lateinit config first throws UninitializedPropertyAccessException.
 */
package com.weibo.xvideo.base.data.constant

object Build {

    private lateinit var config: Config

    fun setConfig(config: Config) {
        this.config = config
    }

    fun getConfig(): Config {
        return this.config
    }

    /**
     * As a data class, two configs holding equal values compare equal, even though the fields are
     * private.
     */
    data class Config(
            private val debug: Boolean,
            private val applicationId: String,
            private val versionCode: Int,
            private val versionName: String,
            private val buildVersion: String,
            private val buildTime: String) {

        fun isDebug() = debug

        fun getVersionCode() = versionCode

        fun getVersionName() = versionName

        fun getBuildVersion() = buildVersion

        fun getBuildTime() = buildTime
    }
}
