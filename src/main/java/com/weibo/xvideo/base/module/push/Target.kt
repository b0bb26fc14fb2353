/*
 * Vendor a push token or message is tagged with; NONE marks neither.
 */
package com.weibo.xvideo.base.module.push

enum class Target {
    MIUI,
    EMUI,
    NONE;

    companion object {

        private var mTarget: Target? = null
    }
}
