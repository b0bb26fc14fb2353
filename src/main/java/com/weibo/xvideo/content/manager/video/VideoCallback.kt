/*
 * Pairs success and failure handlers; the Boolean tells whether it was load-more.
 */
package com.weibo.xvideo.content.manager.video

import com.weibo.xvideo.base.manager.net.ResultException

class VideoCallback<in T>(val onSuccess: (T?, Boolean) -> Unit, val onFailed: (ResultException, Boolean) -> Unit)
