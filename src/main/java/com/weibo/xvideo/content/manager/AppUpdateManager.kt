/*
 * Checks a server for a newer app version, asks the user with a dialog, downloads the APK with
 * progress shown in both the dialog and a notification, and then opens the system installer.
 * Control runs from setResumed to checkUpdate, showUpdatePrompt and showUpdateDialog, then to
 * startDownload, whose download callbacks update the UI and call installApk. One shared instance
 * holds all state. isDownloading stops new checks while a download runs. apkFileName, set by the
 * prompt, is turned into apkFile by deleteOldApk. The weakly held dialog is what the download
 * callbacks relabel.
 */
package com.weibo.xvideo.content.manager

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.text.format.Formatter
import android.view.KeyEvent
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.LifecycleListener
import com.weibo.cd.base.network.download.DownloadTask
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.view.dialog.LoadingDialog
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.base.data.config.AppConfig
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriberExt
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.AppUpdateInfo
import com.weibo.xvideo.content.model.update.UpdateInfo
import java.io.File
import java.lang.ref.WeakReference

class AppUpdateManager private constructor() {

    companion object {
        /**
         * The lazy delegate builds the single instance on first access, and it is synchronized by
         * default, so every caller shares the flags and dialog references below.
         */
        val sInstance: AppUpdateManager by lazy { AppUpdateManager() }
    }

    private var checkingDialog: LoadingDialog? = null
    /**
     * Held weakly so this long-lived singleton does not keep a dismissed dialog alive; download
     * callbacks must check for null and isShowing before touching it.
     */
    private var updateDialogRef: WeakReference<MessageDialog>? = null
    private var apkFile: File? = null
    private var apkFileName: String? = null
    private var isResumed: Boolean = false
    private var isDownloading: Boolean = false
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * While a download runs, a call only shows a toast and never starts a second check. Otherwise
     * every call runs checkUpdate. The loading dialog and the result toasts appear only when the
     * flag passed in is false.
     */
    fun setResumed(isResumed: Boolean) {
        this.isResumed = isResumed
        if (isDownloading) {
            if (!isResumed) {
                showToast(R.string.is_downloading)
            }
        } else {
            if (!isResumed) {
                showCheckingDialog()
            }
            checkUpdate()
        }

    }

    /**
     * Read on every access instead of cached, so it always reflects the application's current
     * global context.
     */
    private val appContext: Context
        get() = BaseApplication.gContext

    private fun saveForceUpdateData(updateInfo: UpdateInfo?) {
        // Only forced updates are stored, as JSON under "force_update_data". A null argument
        // throws here.
        if (updateInfo!!.force) {
            SpUtils.putString("force_update_data", JsonUtil.toJson(updateInfo))
        }
    }

    private fun checkUpdate() {
        val params = HttpParam()
        // The project and host both follow the environment flag, so test builds query test data.
        params["project"] = if (ApiHelper.isProductionEnv) "xvideo" else "ido-test"
        params["platform"] = "ANDROID"
        params["version"] = AppConfig.config.versionName
        // Outside production the update host is the API host of the "key_host" preference.
        val host = if (ApiHelper.isProductionEnv) "https://ota.example/" else ApiHelper.baseUrl
        val url = ApiHelper.appendParams(host + "api/app/version/upgrade", params)
        ApiManager.api
            .checkAppUpdate(url)
            .compose(RxSchedulers.ioToMainTransformer())
            .subscribe(HttpResultSubscriberExt<AppUpdateInfo>(null, { updateInfo ->
                dismissCheckingDialog()
                // The prompt runs before the save, so the dialog appears even if saving fails.
                if (updateInfo != null && updateInfo.isUpgrade) {
                    val info = updateInfo.appVersion
                    showUpdatePrompt(info)
                    saveForceUpdateData(info)
                } else {
                    showToast(R.string.app_is_latest)
                }
            }, { ex ->
                dismissCheckingDialog()
                // A toast is shown only when ErrorCode.handleError reports that it did not handle
                // the error itself.
                if (!ErrorCode.handleError(ex.error)) {
                    showToast(R.string.update_checking_failed)
                }
            }, "upgrade_info"))
    }

    private fun showUpdatePrompt(updateInfo: UpdateInfo) {
        // Each part is followed by a blank line (two CRLFs), and the free-text description comes
        // last.
        var message = getStringRes(R.string.new_version) + updateInfo.version + "\r\n\r\n"
        message += getStringRes(R.string.current_version) + AppConfig.config.versionName + "\r\n\r\n"
        // Turns the byte count into a readable size string suited to the device locale.
        val size = Formatter.formatFileSize(appContext, updateInfo.size.toLong())
        message += getStringRes(R.string.version_size) + size + "\r\n\r\n"
        message += updateInfo.description
        // Version "2.3.0" gives "ido-v2.3.0.apk". Taking .name drops any directory part, so a
        // version "a/b" gives "b.apk".
        apkFileName = File("ido-v" + updateInfo.version + ".apk").name
        val title: String
        if (TextUtils.isEmpty(updateInfo.title)) {
            title = getStringRes(R.string.update_title)
        } else {
            title = updateInfo.title
        }
        // With an empty download URL no dialog is shown, although apkFileName is still set and a
        // forced entry is still saved.
        if (!TextUtils.isEmpty(updateInfo.downloadUrl)) {
            showUpdateDialog(updateInfo.downloadUrl, title, message, updateInfo.force)
        }
    }

    private fun startDownload(url: String) {
        // This order is required: deleteOldApk assigns apkFile, which downloadApk dereferences
        // with !!.
        deleteOldApk()
        downloadApk(url)
    }

    private fun deleteOldApk() {
        val directory = File(Storage.getDirectory(24))
        // Reuses the name from the last prompt. An existing file of that name, such as a partial
        // earlier download, is removed so the task writes a fresh file.
        apkFile = File(directory.path + File.separator + apkFileName)
        if (apkFile!!.exists()) {
            apkFile!!.delete()
        }
    }

    private fun downloadApk(url: String) {
        // Set before the task starts so that a setResumed call during the download skips the
        // update check.
        isDownloading = true
        // Created before the task so onProgress finds a builder to update.
        showDownloadNotification()
        object : DownloadTask(url, apkFile!!.path) {
            override fun onProgress(progress: Int) {
                super.onProgress(progress)
                // The dialog may be gone, or dismissed in the optional flow. In that case only the
                // notification shows progress.
                val dialog = updateDialogRef?.get()
                if (dialog != null && dialog.isShowing) {
                    val rightBtn = dialog.rightButton
                    rightBtn.isClickable = false
                    rightBtn.text = getStringRes(R.string.downloading) + "：" + progress + "%"
                }

                // Progress is on a 0–100 scale. For example, 37 draws the bar at 37/100 and shows
                // "37%".
                notificationBuilder?.setProgress(100, progress, false)
                notificationBuilder?.setContentInfo(progress.toString() + "%")
                // Every notify call uses id 1001, so each update replaces the single download
                // notification.
                notificationManager?.notify(1001, notificationBuilder?.build())
            }

            override fun onComplete() {
                // Cleared first, so a later setResumed can check again whether the download
                // succeeded or failed.
                isDownloading = false
                val dialog = updateDialogRef?.get()
                if (isSuccess && dialog != null && dialog.isShowing) {
                    val rightBtn = dialog.rightButton
                    rightBtn.setText(R.string.click_install)
                    rightBtn.isClickable = true
                    rightBtn.setOnClickListener {
                        installApk()
                    }
                }

                if (isSuccess && notificationBuilder != null && notificationManager != null) {
                    notificationBuilder!!.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    notificationBuilder!!.setContentText(appContext.getString(R.string.download_complete))
                    notificationBuilder!!.setProgress(100, 100, false)
                    notificationBuilder!!.setContentInfo("100%")
                    notificationManager!!.notify(1001, notificationBuilder!!.build())

                    // The installer is started before the notification is cancelled. The return
                    // skips the failure handling below.
                    installApk()
                    notificationManager!!.cancel(1001)
                    return
                }

                if (dialog != null && dialog.isShowing) {
                    val rightBtn = dialog.rightButton
                    rightBtn.setText(R.string.download_failed)
                    rightBtn.isClickable = true
                    // The retry button checks the network again and calls startDownload, which
                    // deletes the partial file before downloading.
                    rightBtn.setOnClickListener {
                        if (NetworkUtils.isNetworkAvailable(appContext)) {
                            rightBtn.setText(R.string.downloading)
                            rightBtn.isClickable = false
                            startDownload(url)
                        } else {
                            ToastUtils.show(R.string.error_network)
                        }
                    }
                }

                notificationBuilder?.setSmallIcon(android.R.drawable.stat_sys_download_done)
                notificationBuilder?.setContentText(getStringRes(R.string.download_failed))
                // An ongoing notification cannot be swiped away, so the failure notice stays until
                // it is replaced.
                notificationBuilder?.setOngoing(true)
                notificationManager?.notify(1001, notificationBuilder?.build())
            }
        }.start()
    }

    private fun installApk() {
        // Does nothing when the file is missing, for example if it was deleted by a later retry.
        if (apkFile!!.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // started from the application context, so a new task is needed here too
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", apkFile!!)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            appContext.startActivity(intent)
        }
    }

    private fun showDownloadNotification() {
        notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A new builder on every download resets the bar to 0%. "1001" is passed as the channel
        // id.
        notificationBuilder = NotificationCompat.Builder(appContext, "1001")
        notificationBuilder!!.setSmallIcon(android.R.drawable.stat_sys_download)
        notificationBuilder!!.setTicker(appContext.getString(R.string.app_name))
        notificationBuilder!!.setWhen(System.currentTimeMillis())
        notificationBuilder!!.setContentTitle(appContext.getString(R.string.app_name))
        notificationBuilder!!.setContentText(getStringRes(R.string.downloading_new_version))
        notificationBuilder!!.setContentInfo("0%")
        notificationBuilder!!.setProgress(100, 0, false)
        notificationBuilder!!.setOngoing(false)
        notificationManager!!.notify(1001, notificationBuilder!!.build())
    }

    private fun showCheckingDialog() {
        val activity = BaseApplication.gContext.topActivity
        // Without a top activity no dialog is shown, and checkingDialog keeps its old value.
        if (activity != null) {
            checkingDialog = LoadingDialog(activity)
            checkingDialog!!.setTip(getStringRes(R.string.update_checking))
            checkingDialog!!.setCanceledOnTouchOutside(false)
            // Back can cancel the dialog, but touching outside cannot.
            checkingDialog!!.setCancelable(true)
            checkingDialog!!.show()
        }
    }

    private fun dismissCheckingDialog() {
        try {
            // The reference is cleared only when the dialog was showing. Errors from dismiss are
            // logged, not thrown.
            if (checkingDialog != null && checkingDialog!!.isShowing) {
                checkingDialog?.dismiss()
                checkingDialog = null
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    private fun showToast(resId: Int) {
        // Toasts appear only when the flag last passed to setResumed is false.
        if (!isResumed) {
            ToastUtils.show(resId)
        }
    }

    private fun getStringRes(resId: Int): String {
        return appContext.getString(resId)
    }

    private fun showUpdateDialog(url: String, title: String, content: String, force: Boolean) {
        val activity = BaseApplication.gContext.topActivity
        var updateDialog = MessageDialog.builder(activity).setTitle(title).setMessage(content).create()
        // Replaces the reference on every call, so the download callbacks always relabel the
        // newest dialog.
        updateDialogRef = WeakReference(updateDialog)
        if (force) {
            // A back press with repeatCount 0 is consumed. Repeated key events pass on, but
            // setCancelable(false) still keeps the dialog open.
            updateDialog.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.repeatCount == 0
                } else {
                    false
                }
            }
            updateDialog.setCancelable(false)
            // In the forced flow the dialog stays open. The button is disabled and its listener is
            // removed, so only the download callbacks change it afterwards.
            updateDialog.setRightButton(R.string.update_now) { _, _ ->
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    val rightBtn = updateDialog.rightButton
                    rightBtn.setText(R.string.downloading)
                    startDownload(url)
                    rightBtn.isClickable = false
                    rightBtn.setOnClickListener(null)
                } else {
                    ToastUtils.show(R.string.error_network)
                }
            }
            // The only way out of a forced update is to close every activity.
            updateDialog.setLeftButton(R.string.exit_now){ dialog, _ ->
                dialog.dismiss()
                BaseApplication.gContext.finishAllActivities()
            }
            updateDialog.showWithSystemWindow()
            val currentActivity = BaseApplication.gContext.topActivity
            if (currentActivity != null) {
                // Registered on the activity that is on top right after showing. Each re-show
                // registers a listener on the new top activity, so the prompt follows the user.
                currentActivity.addLifecycleListener(object : LifecycleListener {
                    override fun onActivityDestroyed() {
                        // show the forced dialog again on whichever activity is on top next
                        Handler().postDelayed({
                            val activityTemp = BaseApplication.gContext.topActivity
                            if (activityTemp != null) {
                                showUpdateDialog(url, title, content, true)
                            }
                        }, 500)
                    }
                })
            }
        } else {
            updateDialog.setCancelable(true)
            updateDialog.setOnKeyListener(null)
            // The optional dialog closes before the download starts, so progress and the final
            // result appear only in the notification.
            updateDialog.setRightButton(R.string.update_now) { dialog, _ ->
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    dialog.dismiss()
                    startDownload(url)
                } else {
                    ToastUtils.show(R.string.error_network)
                }
            }
            updateDialog.setLeftButton(R.string.update_not_now){ dialog, _ ->
                dialog.dismiss()
            }
            updateDialog.showWithSystemWindow()
        }
    }
}
