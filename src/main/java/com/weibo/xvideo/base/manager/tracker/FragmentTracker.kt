/*
 * Forwards every fragment resume and pause to Bugtags and, for BaseFragment instances, also
 * reports the fragment's pageId to PageTracker.
 */
package com.weibo.xvideo.base.manager.tracker

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.bugtags.library.Bugtags
import com.weibo.cd.base.BaseFragment

/**
 * Fragment统计元件
 */
class FragmentTracker : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        if (f != null) {
            // Only BaseFragment carries a pageId, so other fragments reach Bugtags without any
            // page report.
            if (f is BaseFragment) {
                PageTracker.onPageResumed(f.pageId)
            }
            Bugtags.onResume(f)
        }
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        if (f != null) {
            if (f is BaseFragment) {
                PageTracker.onPagePaused(f.pageId)
            }
            Bugtags.onPause(f)
        }
    }
}
