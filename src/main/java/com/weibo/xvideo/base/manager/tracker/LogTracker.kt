package com.weibo.xvideo.base.manager.tracker

import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.base.util.Storage
import java.io.File
import java.util.Date

/**
 * The tracking log: one line per record, prefixed with its time, kept in memory and appended to
 * `track.log` in the log folder (Storage type 25) when flushed or when 50 lines are waiting.
 */
class LogTracker private constructor() {
    private val pending = mutableListOf<String>()

    @Synchronized
    fun log(line: String) {
        pending.add(DateUtil.getDateFormat().format(Date()) + "," + line)
        // Lines are written in batches of 50; until then they live only in memory.
        if (pending.size >= 50) {
            flush()
        }
    }

    @Synchronized
    fun flush() {
        if (pending.isEmpty()) return
        try {
            File(Storage.getDirectory(25), "track.log").appendText(pending.joinToString("\n", postfix = "\n"))
            // Cleared only after a successful write, so lines that failed to write stay queued for
            // the next flush.
            pending.clear()
        } catch (e: Exception) {
            Logger.logWarn("LogTracker", e)
        }
    }

    companion object {
        private val instance by lazy { LogTracker() }

        @JvmStatic
        fun getLazyInstance() = instance
    }
}
