/*
 * Shows the video-invalid toast when invoked, so the object can be passed wherever a no-argument
 * callback is expected.
 */
package com.weibo.xvideo.content.module.video.segment

import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.content.R

internal object InvalidVideoToast : (() -> Unit) {

    override fun invoke() {
        showInvalidToast()
    }

    fun showInvalidToast() {
        ToastUtils.show(R.string.video_invalid)
    }
}
