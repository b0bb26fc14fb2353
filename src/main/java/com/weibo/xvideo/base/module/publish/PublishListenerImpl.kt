/*
 * Reacts to the status callbacks that PublishManager sends during a publish. For failure codes it
 * shows the visible activity a dialog to save a draft or retry. On success it deletes the draft
 * and its files in the background and reports the publish. register and unregister pass the same
 * stored lambda, so removal finds the instance that was added. Retries run through DelayAction,
 * gated by a LoginFactor that is also given onDraftSaved. Both the save path and the success
 * cleanup end in PublishManager.reset().
 */
package com.weibo.xvideo.base.module.publish

import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.manager.report.ActionBHV
import com.weibo.xvideo.base.manager.report.ActionItem
import com.weibo.xvideo.base.manager.report.UserActionManager
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.SaveDraftEvent
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.base.module.login.LoginFactor

object PublishListenerImpl {

    /**
     * Parameters are the status code, an ignored int and a message. The lambda is held in a val so
     * add and remove see one reference.
     */
    private val listener: (Int, Int, String) -> Unit = { what, _, content ->
        when (what) {
            // failed states that can be retried or saved as draft
            in listOf(101, 103, 105) -> {
                val top = BaseApplication.gContext.activeActivity

                // With no visible activity there is nowhere to ask, so the publish state is reset
                // and no draft event is posted.
                if (top != null && top.isVisible()) {
                    // When the message is empty, no dialog is shown and nothing is reset, so the
                    // publish state stays as it was.
                    if (!TextUtils.isEmpty(content)) {
                        // Auto-dismiss is off, so each button dismisses the dialog itself before
                        // acting.
                        SimpleAlertDialog.createBuilder(top)
                                .setMessage(content, Gravity.CENTER)
                                .setAutoDismiss(false)
                                .setLeftButton(R.string.save_publish_draft, DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    onDraftSaved()
                                })
                                .setRightButton(R.string.retry_publish, DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    // The activity captured when the dialog was built is passed on
                                    // for the login check.
                                    republishWithLogin(top, what)
                                })
                                .create()
                                .show()
                    }
                }else{
                    PublishManager.reset()
                }
            }
            // published: clean up the draft and its files
            100 -> {
                var model = ""
                // model stays empty when there is no draft. A draft with maxDuration 15 gives
                // "15s".
                val draft = PublishManager.draft

                if (draft != null) {
                    model = "${draft.maxDuration}s"
                    // Cleanup runs through doAsync, and reset comes only after the files are
                    // deleted. With no draft, this branch never resets.
                    doAsync {
                        VideoDraftManager.deleteDraft(draft)
                        FileUtil.delete(draft.draftDir)
                        FileUtil.delete(draft.videoPath)
                        FileUtil.delete(draft.videoReversePath)
                        FileUtil.delete(draft.musicPath)
                        PublishManager.reset()
                    }
                }

                // The user action and the tracking event are reported whether or not a draft
                // existed.
                val bhv = ActionBHV()
                bhv.type = "publish"

                UserActionManager.reportUserAction(bhv, ActionItem())
                ActionTracker.trackEvent("1022", "245", mapOf("model" to model))
            }
        }
    }

    /**
     * Only 101, 103 and 105 map to a step, so any other code gives an action that does nothing.
     */
    private fun republishWithLogin(activity: BaseActivity, what: Int) {
        ActionTracker.trackEvent("1022", "274")

        // the retry runs once the login factor is satisfied
        DelayAction.getInstance()
                .reset()
                .addFactor(LoginFactor(activity, { onDraftSaved() }))
                .setAction(Action {
                    // The failure code picks the step to redo: 101 republishes the post, 103
                    // recombines the video and 105 uploads the draft video again.
                    when (what) {
                        101 -> {
                            PublishManager.retryPublish()
                        }
                        103 -> {
                            PublishManager.combineVideo()
                        }
                        105 -> {
                            PublishManager.uploadDraftVideo()
                        }
                    }
                })
                .start()
    }

    /**
     * Both the dialog's save button and the LoginFactor callback end here. The draft is read and
     * posted before reset() runs.
     */
    private fun onDraftSaved() {
        ToastUtils.showToast(R.string.had_saved_draft)

        val draft = PublishManager.draft

        if (draft != null) {
            EventBusHelper.post(SaveDraftEvent(draft))
        }

        PublishManager.reset()

        ActionTracker.trackEvent("1022", "273")
    }
    
    fun register() {
        PublishManager.addListener(listener)
    }

    fun unregister() {
        PublishManager.removeListener(listener)
    }

}
