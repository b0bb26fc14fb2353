/*
 * Runs the editor's export jobs on video files: re-encoding with time-ranged effect sequences,
 * static filters, watermarks and an effect render; scaling; frame and audio extraction; and
 * replacing or mixing a video's sound with a music track. GPU work goes through OffscreenVideo or
 * OffscreenSplitVideo. Their per-frame callback swaps the active sequence render and advances
 * progress-driven renders. File-level work goes through the shared ffmpeg executor and MediaUtil,
 * and ffmpeg calls count as successful only when they return 0. Multi-step jobs write intermediate
 * files named from System.nanoTime and delete them once the result is known.
 */
package com.weibo.xvideo.camera.manager.media

import android.content.Context
import android.graphics.RectF
import android.text.TextUtils

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.ffmpeg.cmd.FFmpegExecutor
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.media.transcode.OffscreenVideo
import com.weibo.lib.media.util.MediaUtil
import com.weibo.lib.render.extra.CropRender
import com.weibo.lib.render.extra.GroupFilterRender
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.data.entity.Watermark
import com.weibo.xvideo.camera.manager.render.IRequireProgress
import com.weibo.xvideo.camera.manager.render.VideoEffectManager
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput
import com.weibo.xvideo.camera.manager.render.sticker.WatermarkRenderCreator
import com.weibo.xvideo.camera.view.SequenceSeekBar

import java.util.Locale
import java.util.Stack

object MediaKit {

    /**
     * Created on first use from the application context and shared by every job here.
     */
    val FFMPEG: FFmpegExecutor by lazy { FFmpegExecutor.getInstance(BaseApplication.gContext) }

    /**
     * Re-encodes input in a single pipeline. Each stack sequence is rebuilt by
     * VideoEffectManager.buildSequence and given its own watermark renders plus the shared effect
     * render. A base sequence spanning the whole clip carries the same renders, but it is added
     * only when there is at least one watermark or an effect. The result is whatever
     * OffscreenVideo.transcode returns.
     */
    private fun transcodeNormal(context: Context, input: String, output: String, stack: Stack<VideoSequenceHelper.Sequence>?,
                                list: List<FilterRender>?, watermarks: List<Watermark>?, render: EffectRender?): Boolean {
        val metadata = MediaUtil.getMetadata(input)
        val list0 = mutableListOf<SequenceSeekBar.SequenceExt>()
        var always = false
        val sequence0 = SequenceSeekBar.SequenceExt()
        sequence0.startTime = 0L
        // The metadata duration is scaled by 1000 into the sequence unit, e.g. 8000 becomes
        // 8,000,000.
        sequence0.duration = metadata.duration * 1000
        sequence0.endTime = sequence0.duration
        if (watermarks != null) {
            watermarks.forEach {
                val imagePath = it.imagePath!!
                val watermarkRender = WatermarkRenderCreator.createRender(context, imagePath,
                    it.x, it.y, it.scale)
                val filter = Filter()
                filter.render = watermarkRender
                sequence0.filters.add(filter)
                always = true
            }
        }
        if (render != null) {
            val filter = Filter()
            filter.render = render
            sequence0.filters.add(filter)
            always = true
        }
        // Without watermarks or an effect the base sequence would hold no filters, so it is left
        // out.
        if (always) {
            list0.add(sequence0)
        }
        // Elements are cast to SequenceExt, so any other Sequence subtype in the stack throws
        // here.
        stack?.forEach {
            val sequence = VideoEffectManager.buildSequence(it as SequenceSeekBar.SequenceExt)
            if (watermarks != null) {
                watermarks.forEach {
                    // New watermark renders are created for each sequence rather than shared with
                    // the base sequence.
                    val imagePath = it.imagePath!!
                    val watermarkRender = WatermarkRenderCreator.createRender(context, imagePath,
                        it.x, it.y, it.scale)
                    val filter = Filter()
                    filter.render = watermarkRender
                    sequence.filters.add(filter)
                }
            }
            if (render != null) {
                val filter = Filter()
                filter.render = render
                sequence.filters.add(filter)
            }
            list0.add(sequence)
        }

        val helper = VideoSequenceHelper()
        helper.sequences = list0
        val video = OffscreenVideo(input)
        video.setRenderListener(object : OffscreenVideo.IVideoRenderListener {
            // The sequence render currently attached to the video, kept so it can be removed when
            // the active sequence changes.
            private var filterRender: FilterRender? = null

            override fun onFrameDraw(time: Long) {
                // The frame time (µs) is the sequences' unit.
                val time1 = time
                // getRender is read right after the lookup for this frame's time; a null render
                // means no sequence filter applies at this moment.
                val sequence = helper.getSequenceAt(time1)
                val render1 = helper.getRender()
                if (render1 == null) {
                    if (filterRender != null) {
                        video.removeRender(filterRender!!)
                    }
                } else {
                    // The render list is touched only when the active render differs, so frames
                    // inside one sequence skip the remove and add.
                    if (render1 != filterRender) {
                        if (filterRender != null) {
                            video.removeRender(filterRender!!)
                        }
                        video.addRender(render1)
                    }
                }
                filterRender = render1
                if (sequence != null) {
                    // Group renders are flattened so renders nested inside them also receive
                    // progress.
                    val list = mutableListOf<GLRender>()
                    video.getRenders().forEach {
                        if (it is GroupFilterRender) {
                            list.addAll(it.getAllRenders())
                        } else {
                            list.add(it)
                        }
                    }
                    list.forEach { render1 ->
                        if (render1 is IRequireProgress) {
                            val duration = render1.getDuration()
                            // Elapsed time since the sequence start is divided by 1000 and by the
                            // render's duration, and only the fractional part is kept so the
                            // effect loops: 2,500,000 elapsed with a duration of 1000 gives 2.5,
                            // then 0.5.
                            var progress = ((time1 - sequence.startTime) * 1.0f / 1000 / duration)
                            progress -= progress.toInt()
                            render1.setProgress(progress)
                        }
                    }
                }
            }

        })
        list?.forEach {
            video.addRender(it)
        }
        return video.transcode(output)
    }

    /**
     * Re-encodes for the split layout: each frame is cut into left and right halves, each cropped
     * to 360x640, and fed through a HorizontalSplitInput. Unlike transcodeNormal there is no base
     * sequence. Stack sequences and static filters go only to the first pipeline, while watermarks
     * and the effect render are added to the split video itself.
     */
    private fun transcodeFramed(context: Context, input: String, output: String, stack: Stack<VideoSequenceHelper.Sequence>?,
                                list: List<FilterRender>?, watermarks: List<Watermark>?, render: EffectRender?): Boolean {
        val list0 = mutableListOf<SequenceSeekBar.SequenceExt>()
        stack?.forEach {
            list0.add(VideoEffectManager.buildSequence(it as SequenceSeekBar.SequenceExt))
        }
        val helper = VideoSequenceHelper()
        helper.sequences = list0
        val render1 = CropRender()
        // Crop rects are given as fractions of the frame: x from 0 to 0.5 is the left half, from
        // 0.5 to 1 the right half.
        render1.cropRect = RectF(0f, 0f, 0.5f, 1f)
        render1.setSize(360, 640)
        val render2 = CropRender()
        render2.cropRect = RectF(0.5f, 0f, 1f, 1f)
        render2.setSize(360, 640)
        val renders = listOf(render1, render2)
        val splitInput = HorizontalSplitInput(renders)
        val video = OffscreenSplitVideo(input, splitInput)
        video.setRenderListener(object : OffscreenSplitVideo.IVideoRenderListener {
            private var filterRender: FilterRender? = null

            // Same swap-and-progress logic as transcodeNormal, applied to renderPipelines[0]
            // instead of the whole video.
            override fun onFrameDraw(time: Long) {
                val time1 = time
                val sequence = helper.getSequenceAt(time1)
                val render1 = helper.getRender()
                if (render1 == null) {
                    if (filterRender != null) {
                        splitInput.renderPipelines[0].removeRender(filterRender!!)
                    }
                } else {
                    if (render1 != filterRender) {
                        if (filterRender != null) {
                            splitInput.renderPipelines[0].removeRender(filterRender!!)
                        }
                        splitInput.renderPipelines[0].addRender(render1)
                    }
                }
                filterRender = render1
                if (sequence != null) {
                    val list = mutableListOf<GLRender>()
                    splitInput.renderPipelines[0].getRenders().forEach {
                        if (it is GroupFilterRender) {
                            list.addAll(it.getAllRenders())
                        } else {
                            list.add(it)
                        }
                    }
                    list.forEach { render0 ->
                        if (render0 is IRequireProgress) {
                            val duration = render0.getDuration()
                            var progress = ((time1 - sequence.startTime) * 1.0f / 1000 / duration)
                            progress -= progress.toInt()
                            render0.setProgress(progress)
                        }
                    }
                }
            }

        })
        list?.forEach {
            splitInput.renderPipelines[0].addRender(it)
        }
        // Watermarks and the effect render are attached to the split video rather than to a
        // pipeline, unlike the sequence and static filters.
        watermarks?.forEach {
            video.addRender(WatermarkRenderCreator.createRender(context, it.imagePath!!,
                it.x, it.y, it.scale))
        }
        if (render != null) {
            video.addRender(render)
        }
        return video.transcode(output)
    }

    /**
     * Any ratio other than 2, including unknown values, takes the single-pipeline path.
     */
    fun transcode(context: Context, input: String, output: String, stack: Stack<VideoSequenceHelper.Sequence>?,
                  filterList: List<FilterRender>?, watermarks: List<Watermark>?, render: EffectRender?, ratio: Int): Boolean {
        // ratio 2 is the framed (split screen) layout
        return if (ratio == 2) {
            transcodeFramed(context, input, output, stack, filterList, watermarks, render)
        } else {
            transcodeNormal(context, input, output, stack, filterList, watermarks, render)
        }
    }

    /**
     * Changes the picture's size and speed while keeping the sound separate. The audio is stripped
     * first and the silent video is transcoded to width x height at the given speed. When the
     * input had an audio track, its original audio is extracted and muxed back. Intermediate files
     * sit in output's directory, and a failure at any step returns false without running the later
     * steps.
     */
    fun scaleVideo(context: Context, input: String, output: String, width: Int, height: Int, speed: Float): Boolean {
        // This is the directory part of output, e.g. /a/b/out.mp4 gives /a/b; an output with no
        // slash yields the whole string.
        val temp = output.substringBeforeLast("/")
        val videoWithoutAudio = temp + "/" + System.nanoTime() + "_1" + ".mp4"
        val scaleVideoOnly = temp + "/" + System.nanoTime() + "_2" + ".mp4"
        val audio1 = temp + "/" + System.nanoTime() + ".aac"
        return (if (0 == FFMPEG.removeAudio(input, videoWithoutAudio)) {
            if (MediaUtil.hasAudioTrack(input)) {
                if (MediaUtil.transcodeVideo(videoWithoutAudio, scaleVideoOnly, width, height, speed)) {
                    if (0 == FFMPEG.extractAudio(input, audio1)) {
                        MediaUtil.muxVideoAndAudio(scaleVideoOnly, audio1, output)
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                // Without an audio track the transcode writes straight to output and skips the
                // extract and mux steps.
                MediaUtil.transcodeVideo(videoWithoutAudio, output, width, height, speed)
            }
        } else {
            false
        }).apply {
            FileUtil.deleteFile(videoWithoutAudio)
            FileUtil.deleteFile(scaleVideoOnly)
            FileUtil.deleteFile(audio1)
        }
    }

    /**
     * Writes the frame at time (s) as an image; 0 when ffmpeg succeeded.
     */
    fun extractFrame(input: String, output: String, time: Float): Int {
        // -ss before -i seeks the input before decoding, and Locale.US keeps a dot as the decimal
        // separator: 1.5 becomes 1.500.
        return FFMPEG.execute("-y", "-ss", String.format(Locale.US, "%.3f", time), "-i", input, "-frames:v", "1", output)
    }

    /**
     * Copies the sound of a video; 0 when ffmpeg succeeded.
     */
    fun extractAudio(input: String, output: String): Int {
        return FFMPEG.extractAudio(input, output)
    }

    fun convertVideo(input: String, output: String): Boolean {
        // The result is exactly what MediaUtil.reverseVideo returns.
        return MediaUtil.reverseVideo(input, output)
    }

    /**
     * Writes the final file from input and an optional music track. With no music, onlyAudio
     * copies input unchanged; otherwise the sound is stripped. With music, the track is first cut
     * or looped to the video's length. Then onlyAudio with an input that has sound tries to mix
     * both, and every other case, including a failed mix, replaces the video's sound with the
     * music through transcodeAudio.
     */
    fun exportMedia(context: Context, input: String, output: String, audio: String?, onlyAudio: Boolean): Boolean {
        val result: Boolean
        if (TextUtils.isEmpty(audio)) {
            result = if (onlyAudio) {
                FileUtil.copyFile(input, output)
            } else {
                0 == FFMPEG.removeAudio(input, output)
            }
        } else {
            val duration = MediaUtil.getVideoDurationUs(input)
            val dir = Storage.getDirectory(3)
            // The temporary music copy keeps the source extension so transcodeAudio can choose mp3
            // or aac handling from it.
            val ext = audio!!.substringAfterLast(".")
            val audio1 = dir + System.nanoTime() + "." + ext
            result = if (loopToDuration(audio, audio1, duration)) {
                if (onlyAudio) {
                    if (MediaUtil.hasAudioTrack(input)) {
                        if (0 == FFMPEG.mixAudio(input, audio1, output)) {
                            true
                        } else {
                            transcodeAudio(context, input, audio1, output)
                        }
                    } else {
                        transcodeAudio(context, input, audio1, output)
                    }
                } else {
                    transcodeAudio(context, input, audio1, output)
                }
            } else {
                false
            }
            // The looped music file is deleted whether or not the export succeeded.
            FileUtil.deleteFile(audio1)
        }
        return result
    }

    /**
     * The path is chosen by the music file's extension, ignoring case. A .mp3 file is converted to
     * a temporary aac and muxed, a .aac file is muxed directly, and any other extension returns
     * false.
     */
    private fun transcodeAudio(context: Context, input: String, inputAudio: String, output: String): Boolean {
        return if (inputAudio.lowercase().endsWith(".mp3")) {
            val dir = Storage.getDirectory(3)
            val outputAudio = dir + System.nanoTime() + ".aac"
            // && stops at a failed conversion, so muxing runs only on a converted file; the
            // temporary aac is deleted either way.
            val result = 0 == FFMPEG.convertAudio(inputAudio, outputAudio)
                    && MediaUtil.muxVideoAndAudio(input, outputAudio, output)
            FileUtil.deleteFile(outputAudio)
            result
        } else if (inputAudio.lowercase().endsWith(".aac")) {
            MediaUtil.muxVideoAndAudio(input, inputAudio, output)
        } else {
            false
        }
    }

    /**
     * Makes output as long as duration, in the microseconds returned by getVideoDurationUs. If the
     * music is long enough it is cut; otherwise copies are concatenated and then cut.
     */
    private fun loopToDuration(input: String, output: String, duration: Long): Boolean {
        val duration1 = MediaUtil.getAudioDurationUs(input)
        // The cut point is in seconds, rounded by NumberUtil.round to one place, e.g. 10,240,000
        // gives 10.24, then 10.2.
        val endTime = NumberUtil.round(duration * 0.000001f, 1).toFloat()
        // Equal lengths count as long enough, so the music is only cut.
        val result = if (duration1 >= duration) {
            0 == FFMPEG.cutAudio(input, output, 0f, endTime)
        } else if (duration1 == 0L) {
            // a music length that reads as 0 (unreadable file) cannot be looped
            false
        } else {
            val dir = Storage.getDirectory(3)
            val ext = input.substringAfterLast(".")
            val temp = dir + System.nanoTime() + "." + ext
            // The input is repeated enough times to exceed the target: a 4 s clip for a 10 s video
            // gives 10/4+1 = 3 copies, 12 s, then cut.
            val count = duration / duration1 + 1
            val list0 = Array(count.toInt()) {
                input
            }
            // Every copy is the same input file, listed count times; the concatenated temp file is
            // deleted after the cut whether or not it succeeded.
            val result = 0 == FFMPEG.concatAudio(temp, *list0)
                    && 0 == FFMPEG.cutAudio(temp, output, 0f, endTime)
            FileUtil.deleteFile(temp)
            result
        }
        return result
    }
}
