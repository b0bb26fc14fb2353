/*
 * Controls the edit screen's top bar, the back button and the right-side bar, and decides what
 * happens when the user leaves the screen. Other segments hide and show the bar through
 * TopBarLayoutProtocol. confirmExit compares the edit state's current hash with the one given to
 * setOriginalHash. It either closes the screen at once or first asks the user, and the wording and
 * outcomes depend on whether editing began from the camera or from a draft.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.app.Activity
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol

class VideoTopBarSegment(activity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(activity, data), TopBarLayoutProtocol {
    private val backButton: ImageView
    private val rightBar: LinearLayout
    /**
     * Defaults to true; it picks the dialog text and what each dialog button does.
     */
    private var fromCamera = true
    /**
     * Edit-state hash given by the owner; confirmExit treats any different current hash as an
     * unsaved change.
     */
    private var originalHash: Int = 0
    private var draftLayout: DraftLayoutProtocol? = null

    init {
        backButton = activity.findViewById(R.id.back)
        rightBar = activity.findViewById(R.id.process_rightbar)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                confirmExit()
            }
        })
    }

    fun setFromCamera(from: Boolean) {
        this.fromCamera = from
    }

    fun isFromCamera(): Boolean {
        return fromCamera
    }

    fun setOriginalHash(hash: Int) {
        this.originalHash = hash
    }

    override fun show() {
        backButton.visibility = View.VISIBLE
        rightBar.visibility = View.VISIBLE
    }

    override fun hide() {
        backButton.visibility = View.GONE
        rightBar.visibility = View.GONE
    }

    fun confirmExit() {
        // Ask for confirmation only when the edit state changed since it was recorded
        if (data != null && data.getEditState().hashCode() != originalHash) {
            // Auto-dismiss is off, so each button handler dismisses the dialog itself.
            SimpleAlertDialog.createBuilder(activity)
                    .setMessage(if (fromCamera) R.string.back_edit_video_to_camera else R.string.back_edit_video_to_draft, Gravity.CENTER)
                    .setAutoDismiss(false)
                    .setLeftButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            // Cancel keeps a camera session on this screen, but from a draft it
                            // leaves without saving.
                            if (!isFromCamera()) {
                                activity.finish()
                            }
                        }
                    })
                    .setRightButton(if (fromCamera) R.string.continue_back_camera else R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            // Confirming returns RESULT_OK to the camera, or saves the draft
                            // before finishing when a draft is being edited.
                            if (isFromCamera()) {
                                activity.setResult(Activity.RESULT_OK)
                                activity.finish()
                            } else {
                                draftLayout?.saveDraft(false)
                                activity.finish()
                            }
                        }
                    })
                    .create()
                    .show()
        } else {
            // With no change, the screen closes with RESULT_OK and no prompt.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    fun setDraftLayout(protocol: DraftLayoutProtocol) {
        this.draftLayout = protocol
    }
}
