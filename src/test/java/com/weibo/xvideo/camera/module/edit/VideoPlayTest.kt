/*
 * Opens the edit screen in three ways and checks how its playback is wired: from a video with a
 * source code, and from a draft with a music file or a reversed copy. open gives the activity
 * itself, while openDraft gives its controller, so a test can drive the lifecycle. Tests that
 * replace the camera service or the publish state put them back at the end.
 */
package com.weibo.xvideo.camera.module.edit

import com.weibo.xvideo.base.XbaseTestKit
import android.content.Intent
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput
import android.view.View
import android.net.Uri
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.publish.PublishManager
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.module.edit.segment.VideoMusicSegment
import com.weibo.xvideo.router.SchemeTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoPlayTest {
    /**
     * pointAtApi runs first and its result is dropped by let; the video path is a bare name and no
     * such file is made.
     */
    private fun open(source: Int) = XbaseTestKit.pointAtApi().let { Robolectric.buildActivity(VideoEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VideoEditActivity::class.java)
                    .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = "a.mp4" })
                    .putExtra(VideoEditActivity.KEY_SOURCE, source)).setup().get() }

    @Test
    fun theEditScreenPlaysItsVideoIntoItsView() {
        // Source 1 gives the plain layout, where the video input feeds the view's own pipeline
        // directly.
        val edit = open(1)
        val pipeline = edit.findViewById<TextureFitView>(R.id.video_view).renderPipeline
        assertTrue(pipeline.input is VideoInput)
        assertSame(pipeline, edit.data.pipeline)
        assertSame(pipeline.input, edit.data.videoInput)
        // the sound button mutes and unmutes the player's video sound
        val sound = edit.findViewById<View>(R.id.sound_btn)
        // The first click turns the sound off, and the second turns it back on.
        assertEquals(listOf(false, true), (1..2).map { sound.performClick(); edit.data.isVoiceOn() })
    }

    /**
     * Returns the controller rather than the activity, so pause and other lifecycle calls can be
     * made on it.
     */
    private fun openDraft(draft: VideoDraft) = XbaseTestKit.pointAtApi().let { Robolectric.buildActivity(VideoEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VideoEditActivity::class.java).putExtra(VideoEditActivity.KEY_DRAFT, draft)).setup() }

    /**
     * Writes the file's own name into it under cacheDir and returns the path, so every path a
     * draft names exists.
     */
    private fun file(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(name) }.path

    @Test
    fun theEditMusicStopsWithThePreview() {
        val edit = openDraft(VideoDraft().apply { videoPath = file("m.mp4"); musicPath = file("m.mp3") })
        // Reads the segment's private player on each call, so its current value is seen after the
        // pause.
        val music = { VideoMusicSegment::class.java.getDeclaredField("player").apply { isAccessible = true }.get(edit.get().music) }
        assertNotNull(music())
        edit.pause()
        // Pausing the screen releases the music player and clears the field.
        assertNull(music())
    }

    @Test
    fun aReversedDraftPlaysAndPublishesItsReversedCopy() {
        XbaseTestKit.signIn("9330")
        // the publish goes as far as the mission: the service renders nothing
        val camera = CameraService.instance.service
        CameraService.instance.service = SchemeTest.Camera(true)
        // Cleared before and after, so no publish state carries into or out of this test.
        PublishManager.reset()
        val reversed = file("reverse_r.mp4")
        val edit = openDraft(VideoDraft().apply { videoPath = file("r.mp4"); videoReversePath = reversed; isReverse = true }).get()
        // With isReverse set, the player plays the reversed copy, not r.mp4.
        assertEquals(Uri.parse(reversed), (edit.data.getPlayer() as ExoMediaPlayerWrapper).dataSource)

        // Cleared so that the wait below sees only the mission this publish makes.
        VideoProcessManager.currentMission = null
        edit.findViewById<View>(R.id.publish).performClick()
        XbaseTestKit.idleUntil { VideoProcessManager.currentMission != null }
        // The mission's task id is the reversed copy's path.
        assertEquals(reversed, VideoProcessManager.currentMission!!.taskId)
        PublishManager.reset()
        CameraService.instance.service = camera
    }

    @Test
    fun aFramedVideoGoesThroughTheSplitInputItsHalvesFilterIn() {
        // Source 2 gives the framed layout, where the view pipeline ends in a split input.
        val edit = open(2)
        val view = edit.findViewById<TextureFitView>(R.id.video_view).renderPipeline
        // video -> split -> view; the edit filters go into the left half's pipeline
        assertSame(edit.data.videoInput, view.input)
        val split = view.lastRender as HorizontalSplitInput
        // The screen's edit pipeline is the split's first pipeline, so edit filters apply to the
        // left half.
        assertSame(split.renderPipelines[0], edit.data.pipeline)
    }
}
