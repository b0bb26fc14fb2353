/*
 * Plays the edited video through an EZFilter render pipeline and keeps time-based effects in step
 * with playback. load() builds the input from the remote or local URL, only when it changed. It
 * stores the pipeline and videoInput in the shared VideoEditData, splits frames into left and
 * right halves for recordType 2, and starts face detection once. While playing, a 10 ms timer hops
 * to the UI thread to swap the active filter from the sequence helper and drive progress on
 * IRequireProgress renders. start() and pause() coordinate the music bridge, the video and the
 * timer, and onResume and onPause map to them.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.graphics.RectF
import android.net.Uri
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.CropRender
import com.weibo.lib.render.extra.GroupFilterRender
import com.weibo.lib.render.video.VideoInput
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.render.FaceDetectController
import com.weibo.xvideo.camera.manager.render.IRequireProgress
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.manager.render.builder.EZFilter
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import java.util.Timer
import java.util.TimerTask

class VideoPlaySegment(
        activity: BaseActivity,
        data: VideoEditData,
        private val recordType: Int
) : BaseSegment<VideoEditData>(activity, data), VideoPlayerProtocol {
    /**
     * At most one timer runs at a time; scheduling a new one cancels the previous one.
     */
    private var progressTimer: Timer? = null
    private var musicBridge: MusicPlayerBridge? = null
    private var filterRender: FilterRender? = null
    private var faceDetector: FaceDetectController? = null
    private var playUrl: String? = null
    private var splitInput: HorizontalSplitInput? = null

    init {
        // The helper is stored on the shared data, and the timer reads it to pick sequences and
        // filters.
        data.sequenceHelper = VideoSequenceHelper()
    }

    fun setMusicBridge(playerBridge: MusicPlayerBridge) {
        musicBridge = playerBridge
    }

    override fun load() {
        val url = if (data.isRemote) data.remoteUrl else data.localUrl
        // The pipeline is rebuilt only when the URL differs from the last one loaded; playUrl
        // starts as null, so the first load always builds.
        if (url != playUrl) {
            playUrl = url
            val uri = Uri.parse(url)
            val builder = EZFilter.input(uri)
                    .setMediaPlayer(ExoMediaPlayerWrapper(mActivity))
                    .setVolume(if (data.isOriginalSoundOn) 1.0f else 0.0f)
                    .setPreparedListener(object : IMediaPlayer.OnPreparedListener {
                        override fun onPrepared(player: IMediaPlayer) {
                            // With autoplay off, preparation either pauses the input if playback
                            // is already marked ready, or starts the progress timer.
                            if (data.isPlayReady) {
                                data.videoInput.pause()
                            } else {
                                scheduleProgressUpdates()
                            }
                        }
                    })
                    .setAutoPlay(false)
            // type 2: the frame is cropped into a left and a right half
            if (recordType == 2) {
                // On the first load two CropRenders are made: one covers x from 0 to 0.5 and the
                // other x from 0.5 to 1, each rendered at 360x640. Later loads attach a newly
                // built render to the existing split input.
                if (splitInput == null) {
                    val leftRender = CropRender()
                    leftRender.cropRect = RectF(0f, 0f, 0.5f, 1f)
                    leftRender.setSize(360, 640)
                    val rightRender = CropRender()
                    rightRender.cropRect = RectF(0.5f, 0f, 1f, 1f)
                    rightRender.setSize(360, 640)
                    val renders = arrayListOf(leftRender, rightRender)
                    splitInput = HorizontalSplitInput(renders)
                    EZFilter.withSplit(builder, splitInput!!).into(data.fitView, false)
                    // The first split pipeline becomes data.pipeline, which filters and face
                    // detection then use.
                    data.pipeline = splitInput!!.renderPipelines[0]
                } else {
                    splitInput!!.attachRender(builder.build(data.fitView))
                }
                // videoInput is cast from builder.build(data.fitView) on both split paths.
                data.videoInput = builder.build(data.fitView) as VideoInput
            } else {
                data.pipeline = builder.into(data.fitView, false)
                // Without splitting, the pipeline's own input is the VideoInput that start() and
                // pause() control.
                data.videoInput = data.pipeline.input as VideoInput
            }
            // The render group is attached only after the pipeline has been assigned.
            data.renderGroup.addTo()
            // Face detection is created once with the first pipeline. Later loads keep that
            // detector, even if data.pipeline changes.
            if (faceDetector == null) {
                faceDetector = FaceDetectController(data.pipeline)
                faceDetector!!.start()
            }
        }
    }

    private fun scheduleProgressUpdates() {
        progressTimer?.cancel()
        progressTimer = Timer()
        // The timer fires immediately and then every 10 ms; each tick posts its work to the UI
        // thread.
        progressTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val player = data.videoInput.mediaPlayer
                            player?.let {
                                // The completion listener is set again on every tick. At the end
                                // it rewinds the music and the video and restarts the video, which
                                // makes playback loop.
                                player.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
                                    override fun onCompletion(completedPlayer: IMediaPlayer?) {
                                        musicBridge?.seekTo(0)
                                        player.seekTo(0)
                                        player.start()
                                    }
                                })
                                // The position is multiplied by 1000 before the lookup, so 1500
                                // becomes 1,500,000.
                                val currentPosition = player.currentPosition * 1000L
                                val sequence = data.sequenceHelper.getSequence(currentPosition)
                                val newFilter = data.sequenceHelper.currentFilter
                                // A null filter removes the current one, a different filter
                                // replaces it, and the same filter is left in place.
                                if (newFilter == null) {
                                    filterRender?.let {
                                        data.pipeline.removeFilter(it)
                                    }
                                } else if (newFilter != filterRender) {
                                    filterRender?.let {
                                        data.pipeline.removeFilter(it)
                                    }
                                    data.pipeline.addFilter(newFilter)
                                }
                                filterRender = newFilter
                                sequence?.let {
                                    // Group renders are flattened one level, so child renders
                                    // inside a GroupFilterRender also get progress.
                                    val list = mutableListOf<GLRender>()
                                    for (renderItem in data.pipeline.renders) {
                                        if (renderItem is GroupFilterRender) {
                                            list.addAll(renderItem.allRenders)
                                        } else {
                                            list.add(renderItem)
                                        }
                                    }
                                    for (renderItem in list) {
                                        if (renderItem is IRequireProgress) {
                                            val duration = renderItem.duration
                                            // Example: position 3,500,000, sequence start 500,000
                                            // and duration 2000 give 3,000,000 / 1000 / 2000 =
                                            // 1.5. Only the fraction 0.5 is passed on, so effects
                                            // repeat within 0 to 1.
                                            val progress = (currentPosition - sequence.startTime) * 1.0f / 1000 / duration
                                            renderItem.setProgress(progress - progress.toInt())
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A failing tick is printed and skipped; the timer keeps running.
                            e.printStackTrace()
                        }
                    }
                })
            }
        }, 0L, 10L)
    }

    private fun cancelProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    override fun start() {
        // Playback resumes once ready, also after pause(); the progress timer is rescheduled
        // either way.
        if (data.isPlayReady) {
            // pause() calls stop() on the bridge, so calling load() here is what brings the music
            // back.
            musicBridge?.load()
            data.videoInput.start()
            data.isPaused = false
        }
        scheduleProgressUpdates()
    }

    override fun pause() {
        // The timer is cancelled first, so no tick runs against a paused input. Then the music
        // stops and the video pauses.
        cancelProgressTimer()
        musicBridge?.stop()
        data.videoInput.pause()
        data.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        start()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }
}
