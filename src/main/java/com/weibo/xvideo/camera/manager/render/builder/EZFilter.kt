package com.weibo.xvideo.camera.manager.render.builder

import android.hardware.Camera
import android.net.Uri
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.lib.glcore.environment.IGLEnvironment
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.lib.render.video.VideoInput
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.camera.manager.render.renders.HorizontalMultiInput
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput
import com.weibo.xvideo.camera.manager.render.source.CameraInput

/**
 * Builds a preview pipeline: an input render (camera or video), optional filters and recorder,
 * drawn into a TextureFitView. `input(...)` picks the source, the builder collects the rest and
 * `into(view, ...)` wires it all and starts rendering.
 */
object EZFilter {

    /**
     * android.hardware.Camera is deprecated; the warning is suppressed for this overload only.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun input(camera: Camera, previewSize: Camera.Size): Builder = Builder { CameraInput(it, camera, previewSize) }

    @JvmStatic
    fun input(uri: Uri): VideoBuilder = VideoBuilder(uri)

    /**
     * Several sources side by side: each builder's pipeline (its input, filters and recorder) is
     * one of [multi]'s renderPipelines, in the order given, and [multi] is the input of the
     * pipeline this builder makes.
     */
    @JvmStatic
    fun inputMulti(builders: List<Builder>, multi: HorizontalMultiInput): Builder = Builder { view ->
        multi.renderPipelines.clear()
        // Each sub-pipeline starts rendering before multi is returned as the input, and pipeline
        // order follows the builders list.
        builders.forEach { multi.renderPipelines.add(it.pipeline(view).apply { startRender() }) }
        multi
    }

    /**
     * The builder's input goes through [split] (its two halves, each in its own pipeline, joined
     * again side by side); [HorizontalSplitInput.attachRender] later swaps that input.
     */
    @JvmStatic
    fun withSplit(builder: Builder, split: HorizontalSplitInput): Builder {
        // split must be set before into, so that pipeline() can give the split the pipeline it
        // belongs to.
        builder.split = split
        return builder.addFilter(split)
    }

    /**
     * Collects what the pipeline is made of; nothing is created before [into].
     */
    open class Builder(private val inputFactory: (TextureFitView) -> FBORender) {
        private val filters = mutableListOf<FBORender>()
        private var recordPath: String? = null
        private var recordVideo = false
        private var recordAudio = false
        /**
         * Cached by build: later calls return this render even for a different view.
         */
        private var input: FBORender? = null
        internal var split: HorizontalSplitInput? = null

        fun addFilter(filter: FBORender): Builder {
            filters.add(filter)
            return this
        }

        /**
         * Ends the chain with a RecordableRender writing to [outputPath] (set later when empty).
         */
        fun enableRecord(outputPath: String, recordVideo: Boolean, recordAudio: Boolean): Builder {
            recordPath = outputPath
            this.recordVideo = recordVideo
            this.recordAudio = recordAudio
            return this
        }

        protected open fun createInput(view: TextureFitView): FBORender = inputFactory(view)

        /**
         * The input render, made once per builder for [view].
         */
        fun build(view: TextureFitView): FBORender = input ?: createInput(view).also { input = it }

        /**
         * Input -> filters -> recorder, not yet drawn anywhere.
         */
        internal fun pipeline(view: TextureFitView): RenderPipeline {
            val pipeline = RenderPipeline()
            pipeline.addRootRender(build(view))
            // The split receives the pipeline before the filters are added.
            split?.pipeline = pipeline
            filters.forEach { pipeline.addFilter(it) }
            // The recorder is added last, so it records the output of every filter.
            recordPath?.let { pipeline.addFilter(RecordableRender(it, recordVideo, recordAudio)) }
            return pipeline
        }

        /**
         * Input -> filters -> recorder, drawn into [view]; with [fitRatio] the view takes the
         * input's aspect ratio, else it keeps its own scale type.
         */
        fun into(view: TextureFitView, fitRatio: Boolean): RenderPipeline {
            val pipeline = pipeline(view)
            val input = pipeline.input
            // Skipped while the input reports no size, which avoids dividing by a zero height.
            // 1280x720 gives 1.777.
            if (fitRatio && input.width > 0 && input.height > 0) {
                view.setAspectRatio(1f * input.width / input.height)
            }
            view.setRenderPipeline(pipeline)
            // Starts only after the view holds the pipeline.
            pipeline.startRender()
            return pipeline
        }
    }

    /**
     * A video source: the player and its settings go to the VideoInput made at [into].
     */
    class VideoBuilder(private val uri: Uri) : Builder({ throw IllegalStateException() }) {
        private var player: IMediaPlayer? = null
        private var volume = 1f
        private var autoPlay = true
        private var preparedListener: IMediaPlayer.OnPreparedListener? = null

        fun setMediaPlayer(player: IMediaPlayer): VideoBuilder {
            this.player = player
            return this
        }

        fun setVolume(volume: Float): VideoBuilder {
            this.volume = volume
            return this
        }

        fun setAutoPlay(autoPlay: Boolean): VideoBuilder {
            this.autoPlay = autoPlay
            return this
        }

        fun setPreparedListener(listener: IMediaPlayer.OnPreparedListener): VideoBuilder {
            preparedListener = listener
            return this
        }

        override fun createInput(view: TextureFitView): FBORender {
            // setMediaPlayer must be called before into, or !! throws. The view must implement
            // IGLEnvironment, or the cast throws.
            val input = VideoInput(view.context, view as IGLEnvironment, uri, player!!)
            // The same volume goes to both channels.
            input.setVolume(volume, volume)
            input.setAutoPlay(autoPlay)
            input.setOnPreparedListener(preparedListener)
            return input
        }
    }
}
