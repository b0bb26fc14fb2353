/*
 * Makes sure the video at url is cached locally, showing a progress dialog while it downloads.
 * isValid reports whether the file already exists at cachePath. doAction downloads through a
 * downloadable that writes to a .tmp file and moves it to cachePath, then reports to the
 * ChainCallback. Status 2 continues the chain. Status 3 deletes the tmp file, interrupts the chain
 * and calls onFailed. The lambda passed to DownloadDialog cancels the download and calls onCancel.
 */
package com.weibo.xvideo.content.manager

import android.app.Application

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.DownloadTask
import com.weibo.cd.base.network.download.IDownloadProgressListener
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.common.DownloadDialog

class VideoDownloadFactor(private val activity: BaseActivity, val url: String, val onFailed: () -> Unit = {}, val onCancel: () -> Unit = {}, private val downloadingMessage: Int = R.string.video_downloading) : Factor {

    // Computed once from url when the factor is built; both the existence check and the final move
    // use this path.
    val cachePath: String = VideoCacheManager.getCachePath(url)

    private val downloadable = object : IDownloadable {
        override fun getDownloadUrl(): String = url

        // For example, a cachePath of /c/v.mp4 gives /c/v.mp4.tmp, so a partial file is never seen
        // at cachePath by haveCache.
        override fun getTmpPath(): String = "$cachePath.tmp"

        override fun saveTmp2Cache(): Boolean = FileUtil.moveFile(tmpPath, cachePath)

        override fun haveCache(): Boolean = FileUtil.exists(cachePath)
    }

    override fun isValid(): Boolean = downloadable.haveCache()

    override fun doAction(callback: ChainCallback) {
        // Each doAction call creates its own downloader from the application context.
        val downloader = ObjectDownloader(BaseApplication.gContext as Application)
        val dialog = DownloadDialog(activity, {
            downloader.cancel(downloadable)
            onCancel()
        })
        dialog.setMessageRes(downloadingMessage)
        dialog.updateProgress(0)
        dialog.show()
        val job = downloader.download(downloadable, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(finished: IDownloadable?, status: Int) {
                // Only 2 and 3 are handled; any other status leaves the dialog and the chain as
                // they are.
                when (status) {
                    // download finished
                    2 -> {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        callback.onContinue()
                    }
                    // download failed
                    3 -> {
                        // Removes the partial tmp file so a later attempt does not find stale
                        // data.
                        FileUtil.deleteFile(downloadable.tmpPath)
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        callback.onInterrupt()
                        onFailed()
                    }
                }
            }
        })
        // job may be null, in which case no progress is shown; updates arriving after the dialog
        // has closed are ignored.
        job?.getDownloadTask()?.setProgressListener(object : IDownloadProgressListener {
            override fun onProgressUpdate(task: DownloadTask?, progress: Int) {
                if (dialog.isShowing) {
                    dialog.updateProgress(progress)
                }
            }
        })
    }
}
