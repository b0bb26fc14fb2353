/*
 * Drives video playback on the edit screen. load builds a preview source for the draft video when
 * one exists, or for the original video otherwise. A 10 ms timer, started when the player is
 * prepared or on start, hops to the UI thread on each tick. There it makes playback loop, swaps
 * the timeline's filter into the pipeline and pushes a wrapping progress value into filters that
 * need one. start and pause keep the music bridge, the timer and data.isPaused in step, and the
 * lifecycle callbacks route to them.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.net.Uri
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.FilterGroup
import com.weibo.lib.render.video.VideoInput
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerAdapter
import com.weibo.xvideo.camera.manager.render.FaceTrackManager
import com.weibo.xvideo.camera.manager.render.IRequireProgress
import com.weibo.xvideo.camera.manager.render.RenderTimeline
import com.weibo.xvideo.camera.manager.render.source.PreviewPipelineBuilder
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import java.util.Timer
import java.util.TimerTask

class EditVideoPlayerSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data), VideoPlayerProtocol {

    private var musicPlayerBridge: MusicPlayerBridge? = null
    private var progressTimer: Timer? = null

    private var currentFilter: GlFilter? = null

    private var progressRenderer: FaceTrackManager? = null

    init {
        // Each segment instance puts a fresh RenderTimeline on the shared data, replacing any
        // timeline already there.
        this.data.timeline = RenderTimeline()
    }

    fun setMusicPlayerBridge(playerBridge: MusicPlayerBridge) {
        this.musicPlayerBridge = playerBridge
    }

    private var playUrl: String? = null

    override fun load() {
        val uri = if (data.hasDraftVideo()) {
            data.draftVideoUrl
        } else {
            data.videoUrl
        }
        // The source is rebuilt only when the chosen URL differs from the last one, so repeated
        // load calls keep the current player.
        if (uri != playUrl) {
            playUrl = uri
            val videoSource = PreviewPipelineBuilder.sourceFor(Uri.parse(playUrl))
                    .setPlayer(ExoMediaPlayerAdapter(activity))
                    .setVolume(if (data.isOriginalSoundOn) 1f else 0f)
                    .setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                        // Auto-play is off, so if the data was flagged paused before preparation
                        // finished, the source stays paused and no timer starts.
                        override fun onPrepared(player: IMediaPlayer) {
                            if (data.isPaused) {
                                data.videoSource.pause()
                            } else {
                                startProgressTimer()
                            }
                        }
                    })
                    .setAutoPlay(false)
                    .build(data.renderView, false)
            data.videoSource = videoSource
            // The cast throws if the pipeline's input is not a VideoInput.
            val videoInput = data.pipeline.input as VideoInput
            data.videoInput = videoInput
            // The FaceTrackManager is created and started once per segment, even when the source
            // is later rebuilt for a new URL.
            if (progressRenderer == null) {
                progressRenderer = FaceTrackManager(data.pipeline)
                progressRenderer?.start()
            }
        }
    }

    // Every 10 ms syncs the timeline filter into the pipeline and updates effect progress.
    private fun startProgressTimer() {
        // Cancelling first leaves a single timer running when both onPrepared and start call this.
        progressTimer?.cancel()
        progressTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so all player and pipeline work is
                    // posted to the UI thread.
                    activity.runOnUiThread(
                            Runnable {
                                try {
                                    data.videoSource.mediaPlayer?.let { mediaPlayer ->
                                        mediaPlayer.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
                                            override fun onCompletion(player: IMediaPlayer) {
                                                musicPlayerBridge?.seekTo(0)
                                                mediaPlayer.seekTo(0)
                                                mediaPlayer.start()
                                            }
                                        })
                                        // The position is multiplied by 1000 before the timeline
                                        // lookup, e.g. 2500 becomes 2500000.
                                        val frameTime = mediaPlayer.currentPosition * 1000L
                                        val frame = data.timeline.getFrame(frameTime)
                                        val timelineFilter = data.timeline.filter
                                        // When the filter is unchanged nothing is touched;
                                        // otherwise the previous filter is removed and the new
                                        // one, if any, is added, so currentFilter always mirrors
                                        // what this code put in the pipeline.
                                        if (timelineFilter == null) {
                                            currentFilter?.let {
                                                data.pipeline.removeFilter(it)
                                            }
                                        } else if (timelineFilter != currentFilter) {
                                            currentFilter?.let {
                                                data.pipeline.removeFilter(it)
                                            }
                                            data.pipeline.addFilter(timelineFilter)
                                        }
                                        currentFilter = timelineFilter
                                        if (frame != null) {
                                            // FilterGroups are flattened one level so
                                            // progress-driven filters inside a group are reached.
                                            val list = arrayListOf<GLRender>()
                                            for (filter in data.pipeline.filters) {
                                                if (filter is FilterGroup) {
                                                    list.addAll(filter.filters)
                                                } else {
                                                    list.add(filter)
                                                }
                                            }
                                            for (filter in list) {
                                                if (filter is IRequireProgress) {
                                                    val duration = filter.getDuration()
                                                    // Elapsed time since the frame start is divided by
                                                    // 1000 and by the duration, then only the fractional
                                                    // part is kept. For example, frameTime 3500000,
                                                    // start 1000000 and duration 1000 give 2.5, which
                                                    // becomes 0.5.
                                                    var progress = (frameTime - frame.start) * 1f / 1000 / duration
                                                    progress -= progress.toInt()
                                                    filter.setProgress(progress)
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A failing tick is only printed; the timer keeps firing.
                                    e.printStackTrace()
                                }
                            }
                    )
                }
            }, 0, 10)
        }
    }

    private fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    override fun start() {
        // Playback and music resume only from a paused, not-playing state, but the timer is
        // restarted in every case.
        if (data.isPaused && !data.isPlaying) {
            musicPlayerBridge?.load()
            data.videoSource.play()
            data.isPaused = false
        }
        startProgressTimer()
    }

    override fun pause() {
        // The timer is stopped before the source pauses, so no further tick re-seeks or restarts
        // the player.
        stopProgressTimer()
        musicPlayerBridge?.stop()
        data.videoSource.pause()
        data.isPaused = true
    }

    override fun onCreate() {
        super.onCreate()
        // Starting on create launches the timer; the video itself plays only if the data was
        // flagged paused.
        start()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the activity pauses the music, the video and the timer together.
        pause()
    }
}
