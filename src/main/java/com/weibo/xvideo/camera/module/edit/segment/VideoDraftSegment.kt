/*
 * Saves the current edit as a draft, either from the save button or when another part calls
 * saveDraft. On a background thread it builds a draft from the edit data and copies the video,
 * music, camera music and reversed video into a new timestamped directory. It then points the
 * draft at those copies and stores it with VideoDraftManager. Back on the UI thread it shows a
 * toast, posts an event and opens the main content page, or, when sharing, only clears the busy
 * flag.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.extend.runAsync
import com.weibo.xvideo.base.extend.runOnUi
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.SaveDraftEvent
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import java.io.File

class VideoDraftSegment(activity: BaseActivity, data: VideoEditData)
    : BaseSegment<VideoEditData>(activity, data), DraftLayoutProtocol {

    private val draftButton: ImageView = mActivity.findViewById(R.id.save_draft)
    /**
     * Set from the start of a save until its UI-thread step runs; saveDraft calls made in that
     * time return at once.
     */
    private var saving = false
    private var publishProtocol: PublishLayoutProtocol? = null

    init {
        draftButton.setOnClickListener {
            saveDraft(false)
        }
    }

    override fun show() {
        draftButton.visibility = View.VISIBLE
    }

    override fun hide() {
        draftButton.visibility = View.GONE
    }

    override fun saveDraft(shareVideo : Boolean) {
        if (saving) {
            return
        }
        saving = true
        // Runs before the draft is built, so the publish side stores its checked state first.
        publishProtocol?.saveCheckedState()
        ActionTracker.trackEvent("1022", "234")
        runAsync {
            val currentTimeMillis = System.currentTimeMillis()
            val draft = mData.createDraft()
            // The directory name is the storage path followed by the save time in milliseconds,
            // the same value that is stored as updateTime.
            val dir = File(Storage.getDirectory(6) + currentTimeMillis)
            if (!dir.exists() || !dir.isDirectory) {
                dir.mkdirs()
            }
            draft.draftDir = dir.absolutePath
            // 视频
            val videoPath = dir.path + "/" + getFileName(draft.videoPath)
            FileUtil.copyFile(draft.videoPath, videoPath)
            draft.videoPath = videoPath
            // 音乐
            if (!TextUtils.isEmpty(draft.musicPath)) {
                val musicPath = dir.path + "/" + getFileName(draft.musicPath)
                FileUtil.copyFile(draft.musicPath, musicPath)
                draft.musicPath = musicPath
            }
            // 拍摄音乐
            val cameraMusic = draft.cameraMusic
            if (cameraMusic != null) {
                // finalPath may be null even when cameraMusic is set; getFileName then returns "",
                // so the target becomes dir.path + "/".
                val newPath = dir.path + "/" + getFileName(cameraMusic.music?.finalPath)
                FileUtil.copyFile(cameraMusic.music?.finalPath, newPath)
                cameraMusic.music?.finalPath = newPath
            }
            // 倒放视频
            if (!TextUtils.isEmpty(draft.videoReversePath)) {
                val reversePath = dir.path + "/" + getFileName(draft.videoReversePath)
                FileUtil.copyFile(draft.videoReversePath, reversePath)
                draft.videoReversePath = reversePath
            }
            draft.uid = LoginManager.uid
            draft.updateTime = currentTimeMillis
            // A positive draftId goes to saveOrUpdate; zero or a negative id goes to save.
            if (draft.draftId > 0L) {
                VideoDraftManager.saveOrUpdate(draft)
            } else {
                VideoDraftManager.save(draft)
            }
            EventBusHelper.post(SaveDraftEvent(draft))
            runOnUi {
                // When shareVideo is true the toast, the event and the navigation are skipped;
                // saving is cleared in both cases.
                if (!shareVideo) {
                    ToastUtils.show(R.string.had_saved_draft)
                    EventBusHelper.post("event_publish_or_save")
                    ARouter.getInstance()
                            .build("/content/main")
                            .navigation(mActivity)
                }
                saving = false
            }
        }
    }

    fun setPublishProtocol(publishProtocol: PublishLayoutProtocol) {
        this.publishProtocol = publishProtocol
    }

    // 取路径最后一个 "/" 之后的部分作为文件名
    private fun getFileName(path: String?): String {
        // For example, "/a/b/song.mp3" gives "song.mp3", a path with no "/" comes back whole, and
        // null or empty gives "".
        return if (!TextUtils.isEmpty(path)) {
            path!!.substringAfterLast("/")
        } else {
            ""
        }
    }

}
