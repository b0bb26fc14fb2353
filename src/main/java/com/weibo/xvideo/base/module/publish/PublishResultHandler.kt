/*
 * Reacts to upload results posted on the event bus between register and unregister. A failed
 * upload offers, on the visible top activity, to save the draft or to retry with the same
 * PublishEvent. A successful one deletes the held draft and its files through runAsync.
 * PublishDraftHolder is the shared state: it supplies the draft and is cleared after saving or
 * deleting.
 */
package com.weibo.xvideo.base.module.publish

import android.view.Gravity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.DraftHolder
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.base.util.runAsync
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object PublishResultHandler {

    fun register() {
        EventBusUtils.register(this)
    }

    fun unregister() {
        EventBusUtils.unregister(this)
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadEvent) {
        // If the upload fails while no top activity is visible, nothing is shown and the held
        // draft stays in place.
        if (event.state == UploadEvent.failed) {
            val activity = BaseApplication.gContext.topActivity
            if (activity != null && activity.isVisible()) {
                MessageDialog.builder(activity)
                        .setMessage(R.string.publish_failed, Gravity.CENTER)
                        .setCancelable(false)
                        .setPositiveButton(R.string.save_publish_draft) { dialog, _ ->
                            dialog.dismiss()
                            ToastUtils.show(R.string.had_saved_draft)
                            PublishDraftHolder.draft?.let {
                                // The draft is posted as a DraftHolder event before the slot is
                                // cleared. Reversing the two steps would post nothing.
                                EventBusUtils.post(DraftHolder(it))
                            }
                            PublishDraftHolder.draft = null
                        }
                        .setNegativeButton(R.string.retry_publish) { dialog, _ ->
                            dialog.dismiss()
                            // Retries through runAsync with the original request and the activity
                            // that showed the dialog.
                            runAsync(this) {
                                VideoPublisher.publish(event.event, activity)
                            }
                        }
                        .create()
                        .show()
            }
        } else if (event.state == UploadEvent.succeeded) {
            ActionTracker.onEvent("1022", "245")
            ToastUtils.show(R.string.publish_success)
            PublishDraftHolder.draft?.let {
                runAsync(this) {
                    VideoDraftManager.deleteDraft(it)
                    FileUtils.deleteFile(it.videoPath)
                    FileUtils.deleteFile(it.videoReversePath)
                    FileUtils.deleteFile(it.musicPath)
                    // Cleared only after the draft record and its three files are removed.
                    PublishDraftHolder.draft = null
                }
            }
        }
    }
}
