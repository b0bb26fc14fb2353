/*
 * Runs prefetch downloads for videos, with at most one tracked download per cache path. Each
 * download writes to a ".pre" file beside the cache path, and the downloadable moves that file
 * into place through saveTmp2Cache. The downloading map, keyed by cache path, is the shared state:
 * startDownload adds an entry, and the finish listener or stopDownload removes it. One
 * ObjectDownloader serves every call, and its background flag is set again before each download.
 */
package com.weibo.xvideo.content.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil
import com.weibo.xvideo.base.manager.VideoCacheManager

/**
 * 视频预下载管理器
 */
object VideoPreDownloadManager {

    private val downloader: ObjectDownloader = ObjectDownloader(BaseApplication.gContext)
    private val downloading: MutableMap<String, IDownloadable> = mutableMapOf()

    fun startDownload(url: String, background: Boolean) {
        val downloadable = getDownloadEntity(url)
        val cachePath = VideoCacheManager.getCachePath(url)
        // 正在下载则直接跳出
        if (downloading.containsKey(cachePath)) {
            return
        }
        downloading[cachePath] = downloadable
        downloader.setBackground(background)
        downloader.download(downloadable, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(downObject: IDownloadable, status: Int) {
                // Status 2 only drops the entry, and status 3 also deletes the partial temp file.
                // Any other status leaves the entry in place, so startDownload for that URL is
                // skipped until one of these arrives or stopDownload runs.
                if (status == 2) {
                    downloading.remove(cachePath)
                } else if (status == 3) {
                    downloading.remove(cachePath)
                    // 删除临时文件
                    FileUtil.deleteFile(downloadable.tmpPath)
                }
            }

        })
    }

    fun stopDownload(url: String) {
        val cachePath = VideoCacheManager.getCachePath(url)
        // remove returns an entry only for a tracked download, so stopping a URL that is not
        // downloading does nothing.
        val downloadable = downloading.remove(cachePath)
        if (downloadable != null) {
            downloader.cancel(downloadable)
            // 删除临时文件
            FileUtil.deleteFile(downloadable.tmpPath)
        }
    }

    private fun getDownloadEntity(url: String): IDownloadable {
        return object: IDownloadable {
            private val cachePath: String = VideoCacheManager.getCachePath(url)

            override fun getDownloadUrl(): String {
                return url
            }

            override fun getTmpPath(): String {
                // For example, a cache path of /x/a.mp4 gives a temp path of /x/a.mp4.pre.
                return cachePath + ".pre"
            }

            override fun saveTmp2Cache(): Boolean {
                return FileUtil.moveFile(tmpPath, cachePath)
            }

            override fun haveCache(): Boolean {
                return VideoCacheManager.isCached(url)
            }

        }
    }

}
