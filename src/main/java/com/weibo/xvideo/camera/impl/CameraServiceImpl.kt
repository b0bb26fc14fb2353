/*
 * Serves the camera module to other modules through an ARouter path, covering video rendering and
 * export, cover and audio extraction and draft lookup. renderVideo and processVideo read shared
 * state in VideoProcessManager (currentMission and currentTimeline). Each one renders or exports
 * that state, reports the result on the UI thread and clears the state after a success, and a
 * second background pass can follow that success. extractCover and extractAudio work through
 * MediaKit on the caller's thread, and inCameraPage checks the application's activity stack.
 */
package com.weibo.xvideo.camera.impl

import android.content.Context
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.util.Log

import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NumberUtil
import com.weibo.lib.media.util.MediaUtil
import com.weibo.xvideo.api.ICameraService
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.extend.uiThread
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.util.SimpleTaskKt
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.createImageFileName
import com.weibo.xvideo.camera.manager.media.MediaKit
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.module.camera.CameraActivity
import com.weibo.xvideo.camera.module.edit.VideoEditActivity

@Route(path = "/camera/service")
class CameraServiceImpl : ICameraService {

    /**
     * There is nothing to set up, because the service keeps no state of its own.
     */
    override fun init(context: Context) {

    }

    /**
     * Renders the mission in the background. The seventh argument carries the mission's completed
     * flag only when the call does not come from recording; from recording it is false, and save
     * repeats the render with both flags true.
     */
    override fun renderVideo(isFromRecord: Boolean, onSuccess: ((outputPath: String) -> Unit), onFailed: ((error: String) -> Unit)) {
        doAsync {
            val mission = VideoProcessManager.currentMission
            // With no current mission, or when the render throws, outputPath stays null and
            // onFailed is called.
            val outputPath = mission?.runCatching {
                // A null taskId throws inside runCatching, so it ends in onFailed rather than a
                // crash.
                VideoProcessManager.processMission(
                        taskId!!,
                        sequenceStack,
                        renderList,
                        this.outputPath,
                        enabled,
                        watermarks,
                        completed && !isFromRecord,
                        false,
                        progress
                )
            }?.onFailure { Logger.logWarn(it) }?.getOrNull()
            uiThread {
                if (!TextUtils.isEmpty(outputPath)) {
                    onSuccess.invoke(outputPath!!)
                    // This must run before currentMission is cleared, because save reads the
                    // mission from that field.
                    save(isFromRecord)
                    VideoProcessManager.currentMission = null
                } else onFailed.invoke("Combine failed.")
            }
        }
    }

    // Renders the current mission again as completed in the background
    private fun save(isFromRecord: Boolean) {
        VideoProcessManager.currentMission?.let { mission ->
            if (isFromRecord && mission.completed) {
                doAsync {
                    VideoProcessManager.processMission(
                            mission.taskId!!,
                            mission.sequenceStack,
                            mission.renderList,
                            mission.outputPath,
                            mission.enabled,
                            mission.watermarks,
                            true,
                            true,
                            mission.progress
                    )
                }
            }
        }
    }

    override fun extractCover(videoPath: String): String {
        // The first attempt has MediaKit write frame 0 to a new file, and it counts only when the
        // code returned is 0 and the file exists.
        val coverPath = Storage.getDirectory(2) + createImageFileName()
        val ret = MediaKit.extractFrame(videoPath, coverPath, 0.0f)
        return if (ret == 0 && FileUtil.exists(coverPath)) coverPath
        else {
            // Fallback: takes the sync frame at or before time 0 and saves it with the rotation
            // from the metadata, passing 0 as the parse default; any error leads to an empty
            // string.
            var r: MediaMetadataRetriever? = null
            try {
                r = MediaMetadataRetriever()
                r.setDataSource(videoPath)
                val bitmap = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                val rotation = NumberUtil.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0)
                return Storage.saveImageWithLocation(bitmap, null, rotation)
            } catch (e: Throwable) {
                Logger.error(e)
            } finally {
                // This runs on every path, including the return inside try.
                r?.release()
            }
            ""
        }
    }

    override fun extractAudio(videoPath: String, output: String): Boolean {
        val ret = MediaKit.extractAudio(videoPath, output)
        // Uses the same test as the cover: a zero return code and an output file that exists.
        return ret == 0 && FileUtil.exists(output)
    }

    override fun getAudioDuration(audioPath: String): Long {
        return MediaUtil.getAudioDurationUs(audioPath)
    }

    override fun inCameraPage(): Boolean {
        // True only while the app reports started and the stack holds a CameraActivity or
        // VideoEditActivity.
        return BaseApplication.gContext.isStarted
                && BaseApplication.gContext.activityStack.any { it is CameraActivity || it is VideoEditActivity }
    }

    override fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit) {
        // The first block produces the path and the second receives it. The task's own onFailed
        // only logs, so the caller's onFailed is called only from the result block, when the path
        // is null or empty.
        val file = SimpleTaskKt<String?>({
            var path: String? = null
            // When there is no current timeline, path stays null and the caller's onFailed runs.
            val timeline = VideoProcessManager.currentTimeline
            timeline?.apply {
                Log.e("CameraServiceImpl", "processVideo:${timeline.saveLocal} $isFromCamera")
                // From the camera, the first export makes no local copy; for a saveLocal
                // timeline, the export into the album follows in the background.
                path = VideoProcessManager.exportVideo(videoPath!!, history, filters, outputPath, filtersEnabled, watermarks, saveLocal && !isFromCamera, false)
            }
            path
        }, {
            if (!TextUtils.isEmpty(it)) {
                onSuccess(it!!)
                val timeline = VideoProcessManager.currentTimeline
                timeline?.apply {
                    // from the camera, the album export of a saveLocal timeline follows
                    if (isFromCamera && saveLocal) {
                        // The receiver is named explicitly because inside apply this refers to the
                        // timeline; the result of the second export is not checked.
                        this@CameraServiceImpl.doAsync {
                            VideoProcessManager.exportVideo(videoPath!!, history, filters, outputPath, filtersEnabled, watermarks, true, true)
                        }
                    }
                }
                // Clearing is safe because the background export already captured the timeline as
                // its apply receiver.
                VideoProcessManager.currentTimeline = null
            } else {
                onFailed()
            }
        }, onFailed = {
            Logger.logWarn(it)
        })
        // Nothing runs until the task is scheduled here.
        file.schedule()
    }

    /**
     * get video draft data
     * @return VideoDraft
     */
    override fun getVideoDraft(): VideoDraft? {
        return VideoProcessManager.videoDraft
    }

}
