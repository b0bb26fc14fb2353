/*
 * Runs background video downloads through one shared Downloader and keeps at most one per cache
 * path in downloadMap. startDownload records the target before starting it. The finish listener
 * drops the entry on success or failure, and cancelDownload drops it, cancels the transfer and
 * deletes the temp file. Once an entry is gone, the same url can be started again.
 */
package com.weibo.xvideo.content.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.Downloader
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtils
import com.weibo.xvideo.base.manager.VideoCacheManager

object DownloadManager {

    private val downloader = Downloader(BaseApplication.instance)
    /**
     * Keyed by cache path rather than url, so urls that share a cache path count as one download.
     */
    private val downloadMap: MutableMap<String, IDownloadable> = LinkedHashMap()

    fun startDownload(url: String) {
        val downloadTarget = createDownloadable(url)
        val path = VideoCacheManager.getCachePath(url)
        if (downloadMap.containsKey(path)) {
            return
        }
        downloadMap[path] = downloadTarget
        downloader.setEnabled(true)
        downloader.download(downloadTarget, DownloadFinishListener(path, downloadTarget))
    }

    fun cancelDownload(url: String) {
        val path = VideoCacheManager.getCachePath(url)
        // An untracked url removes nothing and is ignored.
        val downloadTarget = downloadMap.remove(path)
        if (downloadTarget != null) {
            downloader.cancel(downloadTarget)
            FileUtils.deleteFile(downloadTarget.tmpPath)
        }
    }

    private fun createDownloadable(url: String): IDownloadable {
        return object : IDownloadable {
            private val cachePath: String = VideoCacheManager.getCachePath(url)

            override fun getDownloadUrl(): String {
                return url
            }

            override fun getTmpPath(): String {
                return cachePath + ".tmp"
            }

            override fun saveTmp2Cache(): Boolean {
                return FileUtils.renameFile(tmpPath, cachePath)
            }

            override fun haveCache(): Boolean {
                // Asks the cache manager by url, while DownloadFactor checks for the file at the
                // cache path.
                return VideoCacheManager.isCached(url)
            }
        }
    }

    /**
     * Statuses other than 2 and 3 leave the entry in place, which keeps startDownload refusing
     * that path.
     */
    private class DownloadFinishListener(private val key: String, private val target: IDownloadable) : DownObjectJob.IDownObjectFinishListener {

        override fun onDownObjectFinished(downObject: IDownloadable, status: Int) {
            // 2: download finished, 3: download failed
            if (status == 2) {
                downloadMap.remove(key)
            } else if (status == 3) {
                downloadMap.remove(key)
                FileUtils.deleteFile(target.tmpPath)
            }
        }
    }
}
