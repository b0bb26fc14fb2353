/*
 * Holds the video to publish and its draft as plain shared fields: addMission, process and
 * setDraft only store them, and other code reads them. processMission works on the caller's
 * thread. It calls MediaKit.transcode and, when a draft is set, MediaKit.exportMedia directly, so
 * setDraft must come before it. reverse is the one asynchronous path: it runs on a single
 * background thread and posts its result to the main looper.
 */
package com.weibo.xvideo.camera.manager.media

import android.os.Handler
import android.os.Looper
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.FileUtil
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.FilterRender
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.createVideoFileName
import com.weibo.xvideo.camera.data.entity.VideoProcessMission
import com.weibo.xvideo.camera.data.entity.Watermark
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.model.TimedEffect
import com.weibo.xvideo.camera.model.TimelineState
import java.util.Stack
import java.util.concurrent.Executors

/**
 * The edit screen's video to publish (a mission, or a timeline on the other edit screens) and the
 * draft it belongs to, kept for the camera service, which renders it through MediaKit; and the
 * reversed copies the effect screens play.
 */
object VideoProcessManager {

    /**
     * Reverse progress for one source path; onSuccess also gets the path of the reversed file.
     */
    interface Callback {
        fun onReversing(sourcePath: String?)
        fun onSuccess(sourcePath: String?, reversePath: String?)
        fun onFailed(sourcePath: String?)
    }

    var currentMission: VideoProcessMission? = null
    var currentTimeline: TimelineState? = null
    var videoDraft: VideoDraft? = null

    /**
     * One thread, so reverse jobs run one at a time in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addMission(mission: VideoProcessMission) {
        currentMission = mission
    }

    fun process(timeline: TimelineState) {
        currentTimeline = timeline
    }

    fun setDraft(draft: VideoDraft?) {
        videoDraft = draft
    }

    /**
     * Renders input with the time effects of stack, the filters of renders (when enabled) and the
     * watermarks, then the draft's music and sound, into output (a new file of the temp folder when
     * null) and returns its path, or null when the render fails. saveLocal also keeps a copy in the
     * album folder; toAlbum renders straight into the album folder. ratio 2 is the framed (split)
     * layout.
     */
    fun processMission(input: String, stack: Stack<VideoSequenceHelper.Sequence>?, renders: List<FBORender>?,
                       output: String?, enabled: Boolean, watermarks: List<Watermark>?, saveLocal: Boolean,
                       toAlbum: Boolean, ratio: Int): String? {
        // toAlbum ignores output; otherwise output is used when given, or else a new name in the
        // temp folder.
        val path = if (toAlbum) Storage.getDirectory(1) + createVideoFileName()
        else output ?: Storage.getDirectory(3) + createVideoFileName()
        // Only FilterRender instances among renders are applied; when enabled is false, no filters
        // are applied at all.
        val filters = if (enabled) renders?.filterIsInstance<FilterRender>() else null
        // the draft's music and original-sound switch go onto the rendered picture
        val draft = videoDraft
        // With a draft, the picture is first rendered to a temp "render_" file and mixed into path
        // below; without one, it renders straight to path.
        val rendered = if (draft == null) path else Storage.getDirectory(3) + "render_" + createVideoFileName()
        if (!MediaKit.transcode(BaseApplication.gContext, input, rendered, stack, filters, watermarks, null, ratio)) {
            return null
        }
        if (draft != null) {
            val mixed = MediaKit.exportMedia(BaseApplication.gContext, rendered, path, draft.musicPath, draft.isKeepVoice)
            // The intermediate file is deleted whether or not mixing succeeded.
            FileUtil.deleteFile(rendered)
            if (!mixed) return null
        }
        // The album copy is skipped when toAlbum is set, because path is already in the album
        // folder.
        if (saveLocal && !toAlbum) {
            FileUtil.copyFile(path, Storage.getDirectory(1) + createVideoFileName())
        }
        return path
    }

    /**
     * processMission for a timeline: its history is the stack, its layers the filters, its label the
     * output and its items the watermarks.
     */
    fun exportVideo(name: String, history: Stack<VideoSequenceHelper.Sequence>?, layers: List<FilterRender>?, label: String?,
                    enabled: Boolean, items: List<TimedEffect>?, locked: Boolean, toAlbum: Boolean): String? {
        // Each TimedEffect becomes a Watermark with the same image, position and scale; null items
        // give null watermarks.
        val watermarks = items?.map { Watermark().apply { imagePath = it.imagePath; x = it.x; y = it.y; scale = it.scale } }
        // The timeline always uses ratio 0, never the framed layout, and locked is passed as
        // saveLocal.
        return processMission(name, history, layers, label, enabled, watermarks, locked, toAlbum, 0)
    }

    /**
     * Reverses the video off the main thread; the callbacks come on the main thread, onReversing
     * first.
     */
    fun reverse(path: String, callback: Callback) {
        // onReversing is called directly, on the calling thread, before the job is queued.
        callback.onReversing(path)
        // The name comes from the path's hash in hex, so the same source always maps to the same
        // file: a hash of 255 gives "reverse_ff.mp4", and a negative hash keeps its minus sign.
        val reversed = Storage.getDirectory(3) + "reverse_" + path.hashCode().toString(16) + ".mp4"
        executor.execute {
            val ok = MediaKit.convertVideo(path, reversed)
            // Exactly one of onSuccess or onFailed is posted to the main thread after the
            // conversion ends.
            mainHandler.post {
                if (ok) callback.onSuccess(path, reversed) else callback.onFailed(path)
            }
        }
    }
}
