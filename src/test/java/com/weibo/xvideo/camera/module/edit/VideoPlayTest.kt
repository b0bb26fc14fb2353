package com.weibo.xvideo.camera.module.edit

import com.weibo.xvideo.base.XbaseTestKit
import android.content.Intent
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.render.renders.HorizontalSplitInput
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoPlayTest {
    private fun open(source: Int) = XbaseTestKit.pointAtApi().let { Robolectric.buildActivity(VideoEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VideoEditActivity::class.java)
                    .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = "a.mp4" })
                    .putExtra(VideoEditActivity.KEY_SOURCE, source)).setup().get() }

    @Test
    fun theEditScreenPlaysItsVideoIntoItsView() {
        val edit = open(1)
        val pipeline = edit.findViewById<TextureFitView>(R.id.video_view).renderPipeline
        assertTrue(pipeline.input is VideoInput)
        assertSame(pipeline, edit.data.pipeline)
        assertSame(pipeline.input, edit.data.videoInput)
        // the sound button mutes and unmutes the player's video sound
        val sound = edit.findViewById<View>(R.id.sound_btn)
        assertEquals(listOf(false, true), (1..2).map { sound.performClick(); edit.data.isVoiceOn() })
    }

    @Test
    fun aFramedVideoGoesThroughTheSplitInputItsHalvesFilterIn() {
        val edit = open(2)
        val view = edit.findViewById<TextureFitView>(R.id.video_view).renderPipeline
        // video -> split -> view; the edit filters go into the left half's pipeline
        assertSame(edit.data.videoInput, view.input)
        val split = view.lastRender as HorizontalSplitInput
        assertSame(split.renderPipelines[0], edit.data.pipeline)
    }
}
