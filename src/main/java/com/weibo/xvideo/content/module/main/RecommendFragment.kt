package com.weibo.xvideo.content.module.main

import android.content.Intent
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.content.event.HideRefreshHomeTabEvent
import com.weibo.xvideo.content.manager.video.CachedRecommendVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.module.video.VideoListFragment
import com.weibo.xvideo.content.response.StatusListBase

/**
 * The recommend feed of the home page (source type 0, cached). A pushed video (`key_lid` of the
 * intent) is put first in its source; each answer to a refresh stops the home tab's refresh spin.
 */
class RecommendFragment : VideoListFragment() {

    override fun getPageId(): String = "1001"

    override fun initDataSource() {
        super.initDataSource()
        // The list's own callback, set by super.initDataSource, is taken off the source and
        // wrapped. It still gets every answer, but never twice.
        val listCallback = callback!!
        mDataSource?.removeCallback(listCallback)
        callback = VideoCallback<StatusListBase>({ data, more ->
            listCallback.onSuccess(data, more)
            // An answer with more false belongs to a refresh, not a next page. Only such an answer
            // stops the home tab's spin, whether it succeeds or fails.
            if (!more) EventBusUtils.post(HideRefreshHomeTabEvent())
        }, { e, more ->
            listCallback.onFailed(e, more)
            if (!more) EventBusUtils.post(HideRefreshHomeTabEvent())
        })
        mDataSource?.addCallback(callback!!)
    }

    /**
     * Always fetched again when shown: the statuses kept from the last run (the source's cache)
     * show first, and the first answer puts them in front of the new ones.
     */
    override fun initData() {
        onRefresh()
    }

    /** Puts the pushed video `key_lid` of the intent first in the feed. */
    fun parseIntent(intent: Intent) {
        val lid = intent.getLongExtra("key_lid", 0L)
        // 0 means the intent carries no pushed video.
        if (lid == 0L) return
        // Before the view exists the source may not be made yet. The cached type 0 source is
        // fetched so the pushed video waits in it.
        val source = mDataSource ?: VideoSourceManager.obtainSourceCached(this, null, 0, true, null)
        (source as CachedRecommendVideoSource).addPushVideo(lid)
        // A feed on screen fetches again to show it; otherwise its view does when made.
        if (view != null) onRefresh()
    }
}
