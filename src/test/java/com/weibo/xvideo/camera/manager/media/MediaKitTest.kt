/*
 * Tests MediaKit.exportMedia, which fits a music file to the video's length and then either mixes
 * it into the video's sound or puts it in that sound's place. FakeMediaExtractor reports the
 * tracks and durations of files registered through file(). setUp builds a 10 s video with its own
 * sound, and each test then calls exportMedia with a music path and a flag. The test reads the
 * ffmpeg command lines back from ffmpeg.runs() and checks them in order. The cases are concat, cut
 * and mix for short music, cut then convert for music replacing the sound, no runs for music with
 * no length, and one sound-stripping run when there is no music.
 */
package com.weibo.xvideo.camera.manager.media

import android.media.MediaFormat
import com.weibo.lib.media.FakeMediaExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** exportMedia: the music cut or looped to the video's length, then mixed in or put in its place. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeMediaExtractor::class])
class MediaKitTest {

    /**
     * TemporaryFolder gives each test a fresh root, so the written media and out.mp4 do not carry
     * over from one test to the next.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var ffmpeg: FakeFfmpeg
    private lateinit var video: String
    /**
     * Export target inside the temporary root, recomputed on each read.
     */
    private val out get() = File(folder.root, "out.mp4").path

    /**
     * Writes the name as the file's content so the path exists on disk, then registers one
     * extractor track per format, each with no samples; with no formats the file has no tracks at
     * all.
     */
    private fun file(name: String, vararg formats: MediaFormat): String {
        val path = File(folder.root, name).apply { writeText(name) }.path
        FakeMediaExtractor.addFile(path, formats.map { FakeMediaExtractor.Track(it, emptyList()) })
        return path
    }

    /**
     * The duration in µs under KEY_DURATION is the length the extractor reports for this track.
     */
    private fun audio(durationUs: Long) = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
            .apply { setLong(MediaFormat.KEY_DURATION, durationUs) }

    @Before
    fun setUp() {
        // A new FakeFfmpeg for each test.
        ffmpeg = FakeFfmpeg()
        // a 10 s video with its own sound
        video = file("video.mp4", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
                .apply { setLong(MediaFormat.KEY_DURATION, 10_000_000L) }, audio(10_000_000L))
    }

    @Test
    fun shortMusicIsRepeatedInOrderCutToTheVideoAndMixedIntoItsSound() {
        // 4 s of music against the 10 s video, so it must be repeated before it can be cut.
        val music = file("music.mp3", audio(4_000_000L))

        assertTrue(MediaKit.exportMedia(context, video, out, music, true))

        // Destructuring expects at least three recorded runs, in the order concat, cut, mix.
        val (concat, cut, mix) = ffmpeg.runs()
        // 10 s / 4 s + 1 = 3 copies, joined in order
        assertEquals(listOf("-y", "-i", "concat:$music|$music|$music", "-c", "copy"), concat.dropLast(1))
        // The cut reads the concat output (its last argument) from 0.000 to 10.000 s, the video
        // length written with three decimals, and drops any video with -vn.
        assertEquals(listOf("-y", "-i", concat.last(), "-ss", "0.000", "-to", "10.000", "-vn"), cut.dropLast(1))
        // The mix inputs sit at indexes 2 and 4, the video first and the cut music second.
        assertEquals(listOf(video, cut.last()), listOf(mix[2], mix[4]))
        assertEquals(out, mix.last())
        // The cut music is an intermediate file and is deleted once the mix has run.
        assertFalse(File(cut.last()).exists())
    }

    @Test
    fun mp3InPlaceOfTheSoundIsConvertedAndAFailedMergeFails() {
        // 12 s is longer than the video, so no concat run is expected, only a cut.
        val music = file("long.mp3", audio(12_000_000L))

        // the converted aac is no media file the merge can read
        assertFalse(MediaKit.exportMedia(context, video, out, music, false))

        // Exactly two runs: the failed merge records no third command.
        val (cut, convert) = ffmpeg.runs()
        assertEquals(listOf("-y", "-i", music, "-ss", "0.000", "-to", "10.000", "-vn"), cut.dropLast(1))
        // The convert step takes the cut file and writes an .aac path, without -c copy.
        assertEquals(listOf("-y", "-i", cut.last(), "-vn"), convert.dropLast(1))
        assertTrue(convert.last().endsWith(".aac"))
    }

    @Test
    fun musicOfNoLengthFailsAndNoMusicOnlyStripsTheSound() {
        // A file registered with no formats has no duration, so exportMedia returns false before
        // any ffmpeg run.
        assertFalse(MediaKit.exportMedia(context, video, out, file("empty.mp3"), true))
        assertEquals(emptyList<List<String>>(), ffmpeg.runs())

        // With null music, one run is expected: -an drops the audio and -c:v copy keeps the video
        // stream without re-encoding.
        assertTrue(MediaKit.exportMedia(context, video, out, null, false))
        assertEquals(listOf(listOf("-y", "-i", video, "-an", "-c:v", "copy", out)), ffmpeg.runs())
    }
}
