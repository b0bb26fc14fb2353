/*
 * Checks the ffmpeg command lines MediaCombiner builds to concatenate clips and to trim music and
 * mix it into a video, by reading what a script in the files directory recorded. Before each test,
 * the executors' cached instance fields are set to null through reflection, and the record files
 * are deleted so each test's runs start empty. The mixing test registers the video's duration with
 * the fake extractor, and the trim length comes from that duration.
 */
package com.weibo.lib.media.combine

import android.media.MediaFormat
import com.weibo.ffmpeg.cmd.FFmpegExecutor
import com.weibo.ffmpeg.cmd.FfmpegCommand
import com.weibo.lib.media.FakeMediaExtractor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The ffmpeg executable is not shipped, so a shell script takes its place in the app's files
 * directory: it notes the arguments of each run and the concat list, and exits with the code in
 * "code".
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeMediaExtractor::class])
class MediaCombinerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun installFakeFfmpeg() {
        for (type in listOf(FFmpegExecutor::class.java, FfmpegCommand::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        dir = context.filesDir
        listOf("args", "inputs", "code").forEach { File(dir, it).delete() }
        File(dir, "ffmpeg").apply {
            // The script appends each argument to args and ends the run with a -- line. It copies
            // any existing file given after -i into inputs, and exits with the number in code, or
            // 0 when that file is absent.
            writeText("#!/bin/sh\nd=\$(dirname \"\$0\")\nwhile [ \$# -gt 0 ]; do\n" +
                "  if [ \"\$1\" = \"-i\" ] && [ -f \"\$2\" ]; then cat \"\$2\" >> \"\$d/inputs\"; fi\n" +
                "  echo \"\$1\" >> \"\$d/args\"; shift\ndone\necho -- >> \"\$d/args\"\nexit \$(cat \"\$d/code\" 2>/dev/null || echo 0)\n")
            setExecutable(true)
        }
    }

    /** The arguments of each run so far. */
    private fun runs(): List<List<String>> =
        File(dir, "args").readText().split("--\n").filter { it.isNotEmpty() }.map { it.trimEnd().lines() }

    @Test
    fun clipsAreConcatenatedInOrderByFfmpeg() {
        val clips = listOf(File(folder.root, "a.mp4").path, File(folder.root, "b.mp4").path)
        val target = File(folder.root, "all.mp4").path

        // The clips never exist on disk; only their paths, written into the list file, reach
        // ffmpeg.
        val result = MediaCombiner.combineVideos(clips, clips.associateWith { 1f }, target, context)

        assertEquals(target, result)
        assertEquals(listOf(listOf("-y", "-f", "concat", "-safe", "0", "-i", "$target.txt", "-c", "copy", target)), runs())
        assertEquals(clips.map { "file '$it'" }, File(dir, "inputs").readLines())
        // The concat list next to the target is expected to be gone after the run.
        assertEquals(false, File("$target.txt").exists())
    }

    @Test
    fun musicIsTrimmedToTheVideoInSecondsThenMixedInAndAFailureKeepsTheVideo() {
        val video = File(folder.root, "clip.mp4").path
        FakeMediaExtractor.addFile(video, listOf(FakeMediaExtractor.Track(
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
                setLong(MediaFormat.KEY_DURATION, 3_500_000L)
            }, emptyList())))
        val music = File(folder.root, "music.aac").path

        val mixed = MediaCombiner.mixAudioIntoVideo(video, music, context)

        // The first run trims the music and the second merges it.
        val (trim, merge) = runs()
        val bgm = trim.last()
        // 3500000 µs becomes -t 3.500. The trim's last argument is its output, which the merge
        // then takes as its second input.
        assertEquals(listOf("-y", "-ss", "0.000", "-t", "3.500", "-i", music, "-c", "copy", bgm), trim)
        assertEquals(listOf("-y", "-i", video, "-i", bgm), merge.take(5))
        assertEquals(mixed, merge.last())
        assertEquals(true, mixed != video)

        // A nonzero exit makes the next mix fail, and the call then returns the original video
        // path.
        File(dir, "code").writeText("1")
        assertEquals(video, MediaCombiner.mixAudioIntoVideo(video, music, context))
    }
}
