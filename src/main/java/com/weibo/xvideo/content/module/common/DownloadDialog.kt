/*
 * Shows a modal progress dialog for a download. Callers update its circular progress bar and
 * message text after construction. Back presses and outside touches are disabled, so the cancel
 * button is the only way for the user to close it: it runs the optional callback, then dismisses.
 */
package com.weibo.xvideo.content.module.common

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.view.CircleTextProgressbar

class DownloadDialog(activity: Activity, onCancel: (() -> Unit)?) : Dialog(activity, R.style.DownloadDialog) {

    private val progressBar: CircleTextProgressbar
    private val downloadText: TextView

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val contentView = UIHelper.inflate<View>(activity, R.layout.vw_download_dialog)
        setContentView(contentView)
        progressBar = contentView.findViewById(R.id.download_progressbar)
        downloadText = contentView.findViewById(R.id.download_text)
        val cancel = contentView.findViewById<TextView>(R.id.download_cancel)
        cancel.setOnClickListener {
            // The callback runs before dismiss, so it runs while the dialog is still showing.
            onCancel?.invoke()
            dismiss()
        }
        progressBar.setOutLineWidth(PixelUtil.dp2px(2f))
        progressBar.setOutLineColor(ContextCompat.getColor(activity, R.color.background))
        progressBar.setProgressColor(Color.WHITE)
        progressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT)
    }

    fun updateProgress(progress: Int) {
        progressBar.setProgress(progress)
        // The label mirrors the raw value with a percent sign, so 42 becomes "42%". No clamping is
        // done here.
        progressBar.setText("$progress%")
    }

    fun setMessageRes(@StringRes messageRes: Int) {
        downloadText.setText(messageRes)
    }
}
