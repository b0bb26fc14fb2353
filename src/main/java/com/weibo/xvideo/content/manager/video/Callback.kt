/*
 * Pairs a success handler with a failure handler; the Boolean passed to each tells whether the
 * call was a load-more.
 */
package com.weibo.xvideo.content.manager.video

import com.weibo.xvideo.base.manager.net.ApiException

class Callback<in T>(
        val onSuccess: (T?, Boolean) -> Unit,
        val onFailed: (ApiException, Boolean) -> Unit)
