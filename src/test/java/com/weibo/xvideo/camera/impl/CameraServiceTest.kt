/*
 * Checks the camera service implementation on Robolectric: finding it by route, telling whether a
 * camera or edit screen is open, taking a cover frame, and extracting and measuring audio. It also
 * renders or exports the current mission. FakeFfmpeg records every argument list the service runs
 * and returns a settable exit code, and FakeMediaExtractor answers track formats for registered
 * paths. VideoProcessManager's static mission, timeline and draft carry the work, so each test
 * sets them before calling renderVideo or processVideo. Both calls report through callbacks that
 * arrive later, which is why the tests wait with idleUntil before asserting.
 */
package com.weibo.xvideo.camera.impl

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.lib.media.FakeMediaExtractor
import com.weibo.lib.media.transcode.OffscreenVideo
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.data.entity.VideoProcessMission
import com.weibo.xvideo.camera.manager.media.FakeFfmpeg
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.model.TimelineState
import com.weibo.xvideo.camera.module.camera.CameraActivity
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/**
 * The camera service at /camera/service. Its renders run through GL and the codecs, which the host
 * lacks, so only their failures run here; ffmpeg is the script of FakeFfmpeg.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeMediaExtractor::class])
class CameraServiceTest {

    /**
     * A fresh directory per test holds the videos, covers and outputs, so a file left by one test
     * cannot satisfy another test's existence checks.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so every use returns the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own instance built directly; only the first test goes through the router.
     */
    private val service = CameraServiceImpl()

    @Test
    fun theServiceIsAtItsRouteAndKnowsWhenACameraOrEditScreenIsOpen() {
        // The router must hand back an instance of the implementation class for this path, which
        // shows the class is registered there.
        assertTrue(ARouter.getInstance().build("/camera/service").navigation() is CameraServiceImpl)
        // No screen has been built yet, so the service must report that no camera page is open.
        assertFalse(service.inCameraPage())
        XbaseTestKit.pointAtApi() // the edit screen's beauty panel loads the filter list from the API too
        // The edit screen needs a VideoInfo extra to start; the path given here is never created.
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java)
                .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = "a.mp4" })).setup()
        // An open edit screen counts as a camera page for inCameraPage.
        assertTrue(service.inCameraPage())
        edit.destroy()
        // Destroying the screen turns the answer back to false, so the service follows the
        // screen's whole lifecycle and not only its creation.
        assertFalse(service.inCameraPage())
        // the camera screen loads the filter list from the API and previews the front camera
        XbaseTestKit.pointAtApi()
        // Registers a front-facing camera so the camera screen has a device to preview when it is
        // set up.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup()
        assertTrue(service.inCameraPage())
        camera.destroy()
    }

    @Test
    fun theCoverIsFfmpegsFrameOrElseTheRetrieversFrame() {
        // Once this is created, each ffmpeg call the service makes is recorded in runs(), and its
        // exit status is taken from code (0 here).
        val ffmpeg = FakeFfmpeg()
        val video = File(folder.root, "v.mp4").apply { writeText("v") }.path

        // With exit code 0 the service asks ffmpeg for one frame at 0.000 s, written to a path the
        // service picks and returns.
        val cover = service.extractCover(video)
        assertEquals(listOf(listOf("-y", "-ss", "0.000", "-i", video, "-frames:v", "1", cover)), ffmpeg.runs())
        // The returned cover path must exist after the successful run.
        assertTrue(File(cover).exists())

        // A nonzero exit makes the service fall back to MediaMetadataRetriever, and the shadow can
        // only answer once a frame and a rotation are registered for this path.
        ffmpeg.code = 1
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        val saved = service.extractCover(video)
        // The fallback saves to a different path than the ffmpeg cover, and that file must hold
        // written bytes.
        assertNotEquals(cover, saved)
        assertTrue(File(saved).length() > 0)
    }

    @Test
    fun theSoundIsExtractedByFfmpegAndMeasuredByItsTrack() {
        val ffmpeg = FakeFfmpeg()
        val output = File(folder.root, "a.aac").path

        // On exit 0 extractAudio returns true; the command drops video (-vn) and copies the audio
        // stream without re-encoding.
        assertTrue(service.extractAudio("v.mp4", output))
        assertEquals(listOf("-y", "-i", "v.mp4", "-vn", "-c:a", "copy", output), ffmpeg.runs().single())
        // The first run's output is deleted, so the failing run cannot be judged by a file that is
        // already there.
        File(output).delete()
        ffmpeg.code = 1
        // A nonzero exit code makes extractAudio return false.
        assertFalse(service.extractAudio("v.mp4", output))

        // getAudioDuration reads KEY_DURATION from the file's track, so a registered AAC track of
        // 2,500,000 µs must come back as exactly that number.
        FakeMediaExtractor.addFile(output, listOf(FakeMediaExtractor.Track(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
                        .apply { setLong(MediaFormat.KEY_DURATION, 2_500_000L) }, emptyList())))
        assertEquals(2_500_000L, service.getAudioDuration(output))
    }

    @Test
    fun renderAndProcessFailWithoutAVideoAndKeepWhatFailed() {
        val failures = mutableListOf<String>()
        // The manager's state is static, so both fields are cleared to start from nothing to
        // render or export.
        VideoProcessManager.currentMission = null
        VideoProcessManager.currentTimeline = null
        // With no mission, renderVideo calls its failure callback with "Combine failed." and not
        // the success one; with no timeline, processVideo calls its failure lambda.
        service.renderVideo(false, { failures += "rendered $it" }, { failures += it })
        service.processVideo(false, { failures += "processed $it" }, { failures += "no timeline" })
        // The two callbacks arrive asynchronously and in no fixed order, so the check compares
        // sets after both are in.
        idleUntil { failures.size == 2 }
        assertEquals(setOf("Combine failed.", "no timeline"), failures.toSet())

        // a video that cannot be read is not rendered, and the work stays for another try
        val missing = File(folder.root, "missing.mp4").path
        // taskId is the input video the render reads, here a path that does not exist.
        val mission = VideoProcessMission().apply { taskId = missing; outputPath = File(folder.root, "out.mp4").path }
        val timeline = TimelineState().apply { videoPath = missing }
        // addMission and process make this mission and timeline the current ones, which the
        // service reads.
        VideoProcessManager.addMission(mission)
        VideoProcessManager.process(timeline)
        failures.clear()
        service.renderVideo(true, { failures += "rendered $it" }, { failures += it })
        service.processVideo(true, { failures += "processed $it" }, { failures += "failed" })
        idleUntil { failures.size == 2 }
        assertEquals(setOf("Combine failed.", "failed"), failures.toSet())
        // A failed render or export leaves the same objects current, so the work can be tried
        // again.
        assertSame(mission, VideoProcessManager.currentMission)
        assertSame(timeline, VideoProcessManager.currentTimeline)
    }

    @Test
    fun aRenderAndAnExportThatThrowStillFail() {
        val failures = mutableListOf<String>()
        // a mission and a timeline that name no video
        VideoProcessManager.addMission(VideoProcessMission())
        VideoProcessManager.process(TimelineState())
        service.renderVideo(false, { failures += "rendered $it" }, { failures += it })
        service.processVideo(false, { failures += "processed $it" }, { failures += "failed" })
        idleUntil { failures.size == 2 }
        assertEquals(setOf("Combine failed.", "failed"), failures.toSet())
    }

    /** The render of the picture (GL and codecs): a 10 s video with its own sound. */
    @Implements(OffscreenVideo::class)
    class ShadowOffscreenVideo {
        @Implementation
        fun transcode(output: String): Boolean {
            File(output).writeText("rendered")
            // Both tracks get a KEY_DURATION of 10,000,000 µs, and that is where the 10.000 s end
            // of the music cut comes from.
            FakeMediaExtractor.addFile(output, listOf(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                    .map { FakeMediaExtractor.Track(it.apply { setLong(MediaFormat.KEY_DURATION, 10_000_000L) }, emptyList()) })
            return true
        }
    }

    /**
     * Listing the package as instrumented lets Robolectric apply ShadowOffscreenVideo to a class
     * outside the Android framework.
     */
    @Test
    @Config(shadows = [FakeMediaExtractor::class, ShadowOffscreenVideo::class], instrumentedPackages = ["com.weibo.lib.media.transcode"])
    fun theMissionPutsTheDraftsMusicAndSoundOnTheRenderedVideo() {
        val ffmpeg = FakeFfmpeg()
        // The music track lasts 20,000,000 µs, twice the rendered video, so it has to be cut.
        val music = File(folder.root, "m.aac").apply { writeText("m") }.path
        FakeMediaExtractor.addFile(music, listOf(FakeMediaExtractor.Track(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
                .apply { setLong(MediaFormat.KEY_DURATION, 20_000_000L) }, emptyList())))
        val out = File(folder.root, "out.mp4").path
        // Each call installs a fresh mission that renders into out, then waits for either
        // callback. Both callbacks write to done, so a failure shows up as a wrong value in the
        // assertion rather than as a timeout.
        val render = { draft: VideoDraft ->
            VideoProcessManager.addMission(VideoProcessMission().apply { taskId = "in.mp4"; outputPath = out })
            VideoProcessManager.setDraft(draft)
            var done: String? = null
            service.renderVideo(false, { done = it }, { done = it })
            idleUntil { done != null }
            assertEquals(out, done)
        }

        // the music is cut to the video and mixed with its sound
        render(VideoDraft().apply { musicPath = music })
        // The music draft gives two ffmpeg runs: a cut of the music from 0.000 to 10.000 s (the
        // video's length) with no video, then the mix.
        val (cut, mix) = ffmpeg.runs()
        assertEquals(listOf("-y", "-i", music, "-ss", "0.000", "-to", "10.000", "-vn"), cut.dropLast(1))
        // In the mix, argument 4 is the cut music and the last argument is the mission's output.
        // The file named at argument 2 must be gone afterwards, so the intermediate file is
        // removed after mixing.
        assertEquals(listOf(cut.last(), out), listOf(mix[4], mix.last()))
        assertFalse(File(mix[2]).exists())
        // the original sound off, no music: the video goes out muted
        render(VideoDraft().apply { isKeepVoice = false })
        val mute = ffmpeg.runs().last()
        assertEquals(listOf("-an", "-c:v", "copy", out), mute.drop(3))
        assertFalse(File(mute[2]).exists())
        // The draft is static, so it is cleared for the tests that follow.
        VideoProcessManager.setDraft(null)
    }
}
