/*
 * Saves the current edit as a draft by handing two blocks to SimpleTaskKt. The first block copies
 * the video, plus the music and reversed video when they are set, into a new folder named by the
 * current time in milliseconds. It then points the draft's paths at those copies, stamps the user
 * id and update time, stores the draft and posts a DraftHolder event. The second block clears the
 * saving flag and, unless the save came from leaving the page, shows a toast and asks the edit
 * pages to close.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.DraftHolder
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.PathUtil
import com.weibo.xvideo.base.util.SimpleTaskKt
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import java.io.File

class SaveDraftSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data), DraftLayoutProtocol {

    /**
     * Set at the start of saveDraft and cleared only in the task's second block, so taps made
     * while a save is running are ignored.
     */
    private var saving = false
    /**
     * A tap saves with fromBack false, so the toast and the close event follow the save.
     */
    private val saveDraftButton = mActivity.findViewById<ImageView>(R.id.save_draft).apply {
        setOnClickListener {
            saveDraft(false)
        }
    }

    private var publishProtocol: PublishLayoutProtocol? = null

    fun setSaving(saving: Boolean) {
        this.saving = saving
    }

    override fun show() {
        saveDraftButton.visibility = View.VISIBLE
    }

    override fun hide() {
        saveDraftButton.visibility = View.GONE
    }

    override fun saveDraft(fromBack: Boolean) {
        if (saving) {
            return
        }
        saving = true
        publishProtocol?.saveCheckedState()
        ActionTracker.onEvent("1022", "234")
        SimpleTaskKt({
            val ts = System.currentTimeMillis()
            // The folder name is the timestamp added to the base path, for example base +
            // "1700000000000"; the same ts becomes updateTime.
            val draftFile = File(PathUtil.getPath(6) + ts)
            if (!draftFile.exists() || !draftFile.isDirectory) {
                draftFile.mkdirs()
            }
            val videoData = data.draft
            // The copy keeps the source's file name, so "/a/b/clip.mp4" becomes the draft folder +
            // "/clip.mp4".
            val videoPath = draftFile.path + "/" + videoData.videoPath.getFileName()
            FileUtils.copyFile(videoData.videoPath, videoPath)
            videoData.videoPath = videoPath
            if (!TextUtils.isEmpty(videoData.musicPath)) {
                val musicPath = draftFile.path + "/" + videoData.musicPath.getFileName()
                FileUtils.copyFile(videoData.musicPath, musicPath)
                videoData.musicPath = musicPath
            }
            if (!TextUtils.isEmpty(videoData.videoReversePath)) {
                val reversePath = draftFile.path + "/" + videoData.videoReversePath.getFileName()
                FileUtils.copyFile(videoData.videoReversePath, reversePath)
                videoData.videoReversePath = reversePath
            }
            videoData.uid = LoginManager.getUid()
            videoData.updateTime = ts
            // A positive draftId goes through saveOrUpdate; zero or negative goes through save.
            if (videoData.draftId > 0) {
                VideoDraftManager.saveOrUpdate(videoData)
            } else {
                VideoDraftManager.save(videoData)
            }
            EventBusUtils.post(DraftHolder(videoData))
        } , {
            // When fromBack is true, no toast or close event is posted; only the flag is cleared.
            if (!fromBack) {
                ToastUtils.show(R.string.had_saved_draft)
                EventBusUtils.post("event_close_all_camera_edit_page")
            }
            // Clearing the flag here keeps it set for the whole copy and store.
            setSaving(false)
            ""
        }).execute()
    }

    fun setPublishProtocol(protocol: PublishLayoutProtocol) {
        publishProtocol = protocol
    }

    /**
     * Returns the text after the last "/". With no slash, lastIndexOf gives -1, so the start is 0
     * and the whole string comes back. Null or empty input gives "".
     */
    private fun String?.getFileName(): String {
        return if (!TextUtils.isEmpty(this)) {
            this!!.substring(lastIndexOf("/") + 1, length)
        } else ""
    }

}
