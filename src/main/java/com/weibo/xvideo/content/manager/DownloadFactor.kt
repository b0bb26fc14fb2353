/*
 * Guards an action on a video being present at its cache path, and when it is absent downloads it
 * behind a cancelable progress dialog. Data goes to a ".tmp" file beside the cache path, and
 * saveTmp2Cache renames it into place. doAction shows the dialog, starts the download and attaches
 * a progress listener that rewrites the tip. Completion dismisses the dialog and calls
 * callback.onSuccess, failure deletes the temp file and calls onFailed, and cancelling stops the
 * download and calls onCancel.
 */
package com.weibo.xvideo.content.manager

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.action.FactorCallback
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.DownloadTask
import com.weibo.cd.base.network.download.Downloader
import com.weibo.cd.base.network.download.IDownloadProgressListener
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.view.dialog.LoadingDialog
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.content.R

class DownloadFactor(private val activity: BaseActivity, val url: String,
                     val onFailed: () -> Unit, val onCancel: () -> Unit) : Factor {
    /**
     * Derived once from url at construction and shared by the temp path, the rename target and the
     * cache check.
     */
    val cachePath: String = VideoCacheManager.getCachePath(url)
    private val downloadable = object : IDownloadable {

        override fun getDownloadUrl(): String {
            return this@DownloadFactor.url
        }

        override fun getTmpPath(): String {
            return cachePath + ".tmp"
        }

        override fun saveTmp2Cache(): Boolean {
            return FileUtils.renameFile(tmpPath, cachePath)
        }

        override fun haveCache(): Boolean {
            return FileUtils.pathExists(cachePath)
        }
    }

    override fun isValid(): Boolean {
        // True only when the cache file already exists, so no download is needed.
        return downloadable.haveCache()
    }

    override fun doAction(callback: FactorCallback) {
        val downloader = Downloader(BaseApplication.instance)
        downloader.setEnabled(true)
        val tip = activity.getString(R.string.video_downloading)
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.setCancelable(true)
        // Cancelling never reaches the callback; only onCancel is told.
        loadingDialog.setOnCancelListener { dialog ->
            dialog.dismiss()
            downloader.cancel(downloadable)
            onCancel()
        }
        loadingDialog.setLoadingVisible(false)
        // Uses the same layout as DownloadProgressListener, so 42 percent shows "42%" and then a
        // line with the tip.
        loadingDialog.setTip("0%\n$tip")
        loadingDialog.show()
        val job = downloader.download(downloadable, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(downObject: IDownloadable, status: Int) {
                // 2: download finished, 3: download failed
                when (status) {
                    2 -> {
                        // Dismisses only a dialog that is still showing, so one already closed is
                        // left alone.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss()
                        }
                        callback.onSuccess()
                    }
                    3 -> {
                        // Removes the partial file so a later attempt does not find a leftover
                        // temp file.
                        FileUtils.deleteFile(downloadable.tmpPath)
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss()
                        }
                        onFailed()
                    }
                }
            }
        })
        // With no job or no task, no listener is set and the tip stays at 0% until the finish
        // callback.
        if (job != null) {
            val task = job.task
            task?.setProgressListener(DownloadProgressListener(loadingDialog, tip))
        }
    }

    private class DownloadProgressListener(private val dialog: LoadingDialog, private val text: String) : IDownloadProgressListener {

        override fun onProgressUpdate(task: DownloadTask, percent: Int) {
            dialog.setTip("$percent%\n$text")
        }
    }
}
