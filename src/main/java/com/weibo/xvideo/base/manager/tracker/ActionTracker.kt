package com.weibo.xvideo.base.manager.tracker

import com.weibo.cd.base.util.Logger

/**
 * Page and action events, by page id and action id. Each one is written to the log and to the
 * tracking log file (LogTracker); no analytics service is named in the app, so nothing is sent.
 */
object ActionTracker {

    fun onEvent(pageId: String, actionId: String, params: Map<String, String?>? = null) {
        // Null or empty params are left off the line. Otherwise the map's text follows, for
        // example event,home,like,{id=5}.
        val line = if (params.isNullOrEmpty()) "event,$pageId,$actionId" else "event,$pageId,$actionId,$params"
        Logger.logInfo("ActionTracker", line)
        // LogTracker adds the time prefix, so the Logger line has none.
        LogTracker.getLazyInstance().log(line)
    }

    /**
     * [onEvent] under the other name its callers use.
     */
    fun trackEvent(pageId: String, actionId: String, params: Map<String, String?>? = null) = onEvent(pageId, actionId, params)

    /**
     * Page events skip Logger.
     */
    fun onPageStart(pageId: String) {
        LogTracker.getLazyInstance().log("page_start,$pageId")
    }

    fun onPageEnd(pageId: String) {
        LogTracker.getLazyInstance().log("page_end,$pageId")
    }

    /**
     * Called when the app goes to the foreground or background: the tracking log is written out.
     */
    fun uploadLogs() {
        LogTracker.getLazyInstance().flush()
    }
}
