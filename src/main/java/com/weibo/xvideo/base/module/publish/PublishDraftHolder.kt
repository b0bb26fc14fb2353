/*
 * Process-wide slot for the draft being published, plus a ratio.
 */
package com.weibo.xvideo.base.module.publish

import com.weibo.xvideo.base.module.draft.VideoDraft

object PublishDraftHolder {
    var draft: VideoDraft? = null
    var ratio = 0f

    fun hasDraft() = draft != null
}
