package com.weibo.xvideo.base

import com.weibo.cd.base.BaseFragment
import com.weibo.xvideo.base.manager.tracker.PageTracker

/**
 * A fragment whose visits are tracked as page start and end events under its page id, while it is
 * resumed and not hidden.
 */
abstract class BaseTrackerFragment : BaseFragment() {

    override fun onResume() {
        super.onResume()
        // A hidden fragment's visit starts in onHiddenChanged instead.
        if (!isHidden) PageTracker.onPageResumed(pageId)
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) PageTracker.onPagePaused(pageId)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When not resumed, onResume and onPause report the events. Acting here too would count a
        // visit twice.
        if (!isResumed) return
        if (hidden) PageTracker.onPagePaused(pageId) else PageTracker.onPageResumed(pageId)
    }
}
