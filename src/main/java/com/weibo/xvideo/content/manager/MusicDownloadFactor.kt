/*
 * Acts as one step of an action chain and makes sure a music track's file exists at cachePath.
 * isValid checks for that file, and doAction downloads it through ObjectDownloader while a
 * DownloadDialog shows progress and offers cancel. The downloadable supplies the URL, a .tmp path
 * and how that temporary file becomes cachePath; the finish listener then continues or interrupts
 * the chain.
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
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.createAacFileName
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.common.DownloadDialog

class MusicDownloadFactor(private val activity: BaseActivity,
                          val music: VideoDraftMusic, val onFailed: () -> Unit = {}, val onCancel: () -> Unit = {},
                          private val downloadingMessage: Int = R.string.music_downloading): Factor {

    // A storage directory plus the music's own cache path; both isValid and the download target
    // depend on it.
    val cachePath = Storage.getDirectory(12) + music.generateCachePath()

    private val downloadable = object : IDownloadable {
        // Throws if the music has no URL, because of the !! assertion.
        override fun getDownloadUrl(): String = music.url!!

        override fun getTmpPath(): String = cachePath + ".tmp"

        // Returns the move's result, or the extraction's result when the camera service exists; in
        // that case the temporary file is first moved to an .aac-named path, and extraction writes
        // cachePath.
        override fun saveTmp2Cache(): Boolean {
            // Type 2 downloads need their audio track extracted by the camera service
            return if (music.type == 2) {
                val cameraService = CameraService.instance.service
                if (cameraService != null) {
                    val tmpPath = Storage.getDirectory(4) + createAacFileName()
                    FileUtil.moveFile(getTmpPath(), tmpPath)
                    cameraService.extractAudio(tmpPath, cachePath)
                } else {
                    FileUtil.moveFile(getTmpPath(), cachePath)
                }
            } else {
                FileUtil.moveFile(getTmpPath(), cachePath)
            }
        }

        override fun haveCache(): Boolean = FileUtil.isFileExists(cachePath)

    }

    override fun isValid(): Boolean {
        return downloadable.haveCache()
    }

    override fun doAction(callback: ChainCallback) {
        val downloader = ObjectDownloader(BaseApplication.gContext as Application)
        // Cancelling stops this downloadable's download and calls onCancel, but it never notifies
        // the chain callback.
        val dialog = DownloadDialog(activity, {
            downloader.cancel(downloadable)
            onCancel()
        })
        dialog.setMessageRes(downloadingMessage)
        dialog.updateProgress(0)
        dialog.show()
        val job = downloader.download(downloadable, object : DownObjectJob.IDownObjectFinishListener{
            override fun onDownObjectFinished(downloadable: IDownloadable?, resultCode: Int) {
                // Code 2 closes the dialog and continues the chain. Code 3 deletes the tmp file,
                // closes the dialog, interrupts the chain and calls onFailed. Other codes leave
                // the dialog open.
                when (resultCode) {
                    2 -> {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        callback.onContinue()
                    }
                    3 -> {
                        FileUtil.deleteFile(this@MusicDownloadFactor.downloadable.tmpPath)
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        callback.onInterrupt()
                        onFailed()
                    }
                }
            }
        })
        // The listener is attached after the download starts; if no job or task comes back, the
        // dialog stays at 0 percent.
        job?.getTask()?.setProgressListener(object : IDownloadProgressListener{
            override fun onProgressUpdate(task: DownloadTask?, percent: Int) {
                if (dialog.isShowing) {
                    dialog.updateProgress(percent)
                }
            }
        })
    }

}
