package com.weibo.xvideo.base.manager.tracker

/**
 * Page visits, by page id, as page start and end events.
 */
object PageTracker {

    /**
     * Pairing resumed and paused calls is left to callers.
     */
    fun onPageResumed(pageId: String) = ActionTracker.onPageStart(pageId)

    fun onPagePaused(pageId: String) = ActionTracker.onPageEnd(pageId)
}
