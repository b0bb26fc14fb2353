/*
 * Plays videos through a local caching proxy so streams are stored on disk and reused. The proxy
 * is built once on first use, capped at 256 MB and 100 files, and its file names come from
 * buildCacheFileName, which getCachePath and isCached reuse to find a video's file directly. If
 * the proxy fails to build, getProxyUrl returns the source URL and playback skips the cache.
 */
package com.weibo.xvideo.base.manager

import android.text.TextUtils
import com.danikula.videocache.HttpProxyCacheServer
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.StringUtil
import com.weibo.xvideo.base.util.Storage
import java.io.File

object VideoCacheManager {
    private var proxyCache: HttpProxyCacheServer? = null

    init {
        initCache()
    }

    private fun initCache() {
        try {
            proxyCache = HttpProxyCacheServer.Builder(BaseApplication.gContext)
                    .maxCacheSize(256L shl 20)
                    .maxCacheFilesCount(100)
                    .cacheDirectory(File(Storage.getDirectory(11)))
                    .fileNameGenerator { url -> buildCacheFileName(url) }
                    .build()
        } catch (e: Throwable) {
            Logger.logWarn("VideoCacheManager", e)
        }
    }

    private fun buildCacheFileName(url: String): String {
        try {
            // The query is dropped before hashing, so URLs differing only in query share one file
            // named by the path's MD5 plus ".mp4"; URLs without a query hash whole, with no
            // extension.
            if (url.contains("?")) {
                val path = url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }[0]
                if (!TextUtils.isEmpty(path)) {
                    return "${StringUtil.getMd5(path)}.mp4"
                }
            }
        } catch (e: Throwable) {
            Logger.logWarn(e)
        }
        return StringUtil.getMd5(url)
    }

    fun getProxyUrl(url: String): String {
        proxyCache?.let {
            Logger.logInfo("VideoCacheManager", "source url:$url")
            val proxyUrl = it.getProxyUrl(url)
            Logger.logInfo("VideoCacheManager", "proxy url:$proxyUrl")
            return proxyUrl
        }
        return url
    }

    fun getCachePath(url: String) = "${Storage.getDirectory(11)}${buildCacheFileName(url)}"

    fun isCached(videoUrl: String): Boolean {
        if (!TextUtils.isEmpty(videoUrl)) {
            val file = File(getCachePath(videoUrl))
            if (file.exists() && file.isFile) {
                // Files of 100 KB or less count as not cached and are deleted.
                if (file.length() > 100 * 1024) {
                    return true
                } else {
                    file.delete()
                }
            }
        }
        return false
    }

}
