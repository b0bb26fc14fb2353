/*
 * Controls the edit screen's top bar: show and hide toggle the back button and the right bar
 * together, and handleBack decides how leaving works. handleBack compares the hash of
 * data.originalContent with the hash stored by setOriginalHash. A mismatch opens a confirmation
 * dialog; a match finishes at once with RESULT_OK. The fromCamera flag picks the dialog text and
 * what each button does. The draft protocol given to setDraftProtocol is only used when fromCamera
 * is false.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol

class TopBarSegment(activity: BaseActivity, data: EditData) :
        BaseSegment<EditData>(activity, data), TopBarLayoutProtocol {

    private lateinit var backButton: ImageView
    private lateinit var rightBar: LinearLayout
    private var fromCamera: Boolean = false
    /**
     * Defaults to 0, so until setOriginalHash runs, any content whose hash is not 0 counts as
     * changed and brings up the dialog.
     */
    private var originalHash: Int = 0
    private var draftProtocol: DraftLayoutProtocol? = null

    init {
        backButton = mActivity.findViewById(R.id.back)
        rightBar = mActivity.findViewById(R.id.process_rightbar)

        // Starts true; only setFromCamera switches the segment to draft mode.
        fromCamera = true
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleBack()
            }
        })
    }

    fun setFromCamera(fromCamera: Boolean) {
        this.fromCamera = fromCamera
    }

    fun isFromCamera(): Boolean {
        return this.fromCamera
    }

    fun setOriginalHash(originalHash: Int) {
        this.originalHash = originalHash
    }

    override fun show() {
        backButton.visibility = View.VISIBLE
        rightBar.visibility = View.VISIBLE
    }

    override fun hide() {
        backButton.visibility = View.GONE
        rightBar.visibility = View.GONE
    }

    fun handleBack() {
        // content changed since the edit started: confirm before leaving
        if (data != null && data.originalContent.hashCode() != this.originalHash) {
            MessageDialog.builder(mActivity)
                    .setMessage(if (fromCamera) R.string.back_edit_video_to_camera else R.string.back_edit_video_to_draft
                            , Gravity.CENTER)

                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_cancel, object: DialogInterface.OnClickListener {
                        // The positive button is labelled cancel. From the camera it only
                        // dismisses and editing goes on; from a draft it also finishes without
                        // saving.
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.dismiss()
                            if (!isFromCamera()) {
                                mActivity.finish()
                            }
                        }
                    })
                    .setNegativeButton(if (fromCamera) R.string.continue_back_camera else R.string.dialog_ok, object:
                            DialogInterface.OnClickListener {
                        // From the camera, leave with RESULT_OK; from a draft, save through the
                        // protocol first, which is skipped if none was set.
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.dismiss()
                            if (isFromCamera()) {
                                this@TopBarSegment.mActivity.setResult(BaseActivity.RESULT_OK)
                                this@TopBarSegment.mActivity.finish()
                            }
                            else {
                                draftProtocol?.saveDraft(false)
                                this@TopBarSegment.mActivity.finish()
                            }
                        }
                    })
                    .create().show()
        }
        else {
            // Unchanged content leaves with RESULT_OK in either mode, without a dialog.
            mActivity.setResult(BaseActivity.RESULT_OK)
            mActivity.finish()
        }
    }

    fun setDraftProtocol(protocol: DraftLayoutProtocol) {
        this.draftProtocol = protocol
    }
}
