/*
 * On foreground or background, starts or stops NoticeNumberManager, then uploads ActionTracker
 * logs in both cases.
 */
package com.weibo.xvideo.base.manager

import com.weibo.xvideo.base.manager.tracker.ActionTracker

object AppManager {

    fun onForeground() {
        NoticeNumberManager.start()
        ActionTracker.uploadLogs()
    }

    fun onBackground() {
        NoticeNumberManager.stop()
        ActionTracker.uploadLogs()
    }

}
