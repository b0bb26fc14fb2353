/*
 * Exposes video export as a routed service. processVideo exports
 * VideoProcessManager.currentTimeline in a task and then reports the output path or a failure.
 * After success it reads the timeline again, may start the album export, and clears it, so a
 * second call without a new timeline finds nothing and fails. getVideoDraft passes the manager's
 * draft through.
 */
package com.weibo.xvideo.camera.service

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.api.ICameraService
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.util.SimpleTaskKt
import com.weibo.xvideo.base.util.doAsync
import com.weibo.xvideo.camera.manager.media.VideoProcessManager

@Route(path = "/camera/service")
class CameraServiceImpl : ICameraService {

    override fun init(context: Context) {}

    override fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit) {
        // The first lambda produces the path; the second receives it and picks success or failure.
        // Exceptions go to errorListener, which only logs them.
        val file = SimpleTaskKt<String?>({
            var path: String? = null
            val timeline = VideoProcessManager.currentTimeline
            timeline?.apply {
                Log.e("CameraServiceImpl", "processVideo:${timeline.saveLocal} $isFromCamera")
                // From the camera, the first export makes no local copy; for a saveLocal
                // timeline, the export into the album follows in the background.
                path = VideoProcessManager.exportVideo(videoPath!!, history, filters, outputPath, filtersEnabled, watermarks, saveLocal && !isFromCamera, false)
            }
            // This stays null when there is no current timeline, which leads to onFailed.
            path
        }, {
            // A null or empty path counts as failure.
            if (!TextUtils.isEmpty(it)) {
                // The caller gets the first export's path before any album export is started.
                onSuccess(it!!)
                val timeline = VideoProcessManager.currentTimeline
                timeline?.apply {
                    // from the camera, the album export of a saveLocal timeline follows
                    if (isFromCamera && saveLocal) {
                        // The album export is fired off on its own. Nothing here waits on it or
                        // reports its result.
                        this@CameraServiceImpl.doAsync {
                            VideoProcessManager.exportVideo(videoPath!!, history, filters, outputPath, filtersEnabled, watermarks, true, true)
                        }
                    }
                }
                // The timeline is cleared only after success; after a failure it stays set for
                // another attempt.
                VideoProcessManager.currentTimeline = null
            } else {
                onFailed()
            }
        }, errorListener = {
            Logger.logWarn(it)
        })
        file.execute()
    }

    /**
     * get video draft data
     * @return VideoDraft
     */
    override fun getVideoDraft(): VideoDraft? {
        return VideoProcessManager.videoDraft
    }
}
