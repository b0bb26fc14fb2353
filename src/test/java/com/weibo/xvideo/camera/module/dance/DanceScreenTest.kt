/*
 * Robolectric tests for DanceActivity, which shows a sample video from the cache directory beside
 * the camera preview. open registers a front camera, stores 0 under the dance count-down
 * preference key, builds the activity with the sample path and prop id in its intent, and waits
 * until the sample pipeline has a VideoInput. Most tests start with it. The player getter reaches
 * the ExoMediaPlayerWrapper through that VideoInput, so it works only after that wait. Tests that
 * record swap FakeRecorder into the RecordBridge segment, found by reflection on BaseActivity's
 * mSegments field, so record clicks write files without an encoder.
 */
package com.weibo.xvideo.camera.module.dance

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.view.NavigationTabStrip
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.FakeMediaExtractor
import com.weibo.lib.media.record.IRecordListener
import com.weibo.lib.media.record.RecordableRender
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.manager.media.FakeFfmpeg
import com.weibo.xvideo.camera.manager.render.face.FacesOutput
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.module.camera.CameraPanelsTest
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.view.RecordProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The dance screen: the sample video beside the camera, speed, recording along the sample and
 * going on to the edit screen. No encoder here: the record segment gets [FakeRecorder].
 */
@RunWith(RobolectricTestRunner::class)
class DanceScreenTest {

    /** Records at once, as the real recorder tells its listener, and writes a file at its path. */
    class FakeRecorder(private val content: ByteArray = "part".toByteArray()) : RecordableRender() {
        /**
         * Set by setRecordListener. While it is null, start and stop notify no one.
         */
        private var listener: IRecordListener? = null
        private var path: String? = null
        /**
         * Backs isRecording. It is true only between startRecording and stopRecording.
         */
        private var on = false
        override fun setRecordListener(listener: IRecordListener) { this.listener = listener }
        override fun setRecordOutputPath(outputPath: String) { path = outputPath }
        override fun isRecording() = on
        override fun startRecording(): Boolean {
            // The path must have been set through setRecordOutputPath first, or the !! throws.
            // Parent folders are created so a path under a new directory still gets its file.
            File(path!!).apply { parentFile?.mkdirs() }.writeBytes(content)
            on = true
            listener?.onStart()
            return true
        }
        override fun stopRecording() {
            on = false
            // onStop and then onFinish are sent in one call, so the listener sees the part
            // finished as soon as recording stops.
            listener?.onStop()
            listener?.onFinish()
        }
    }

    private lateinit var dance: DanceActivity
    /**
     * root is the full-screen container and drag_layout the small window. Which of them is each
     * TextureFitView's parent tells which picture is shown large.
     */
    private val root get() = dance.findViewById<ViewGroup>(R.id.root)
    private val window get() = dance.findViewById<ViewGroup>(R.id.drag_layout)
    private val video get() = dance.findViewById<TextureFitView>(R.id.video_texture_view)
    private val camera get() = dance.findViewById<TextureFitView>(R.id.camera_texture_view)
    /**
     * Both casts throw until the video pipeline's input is a VideoInput, so this getter is valid
     * only after open's wait.
     */
    private val player get() = (video.renderPipeline.input as VideoInput).mediaPlayer as ExoMediaPlayerWrapper

    private fun open(propId: Long = 0) {
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        SpUtils.putInt("key_dance_page_count_down", 0)
        // the beauty panel loads the filter list from the API
        XbaseTestKit.pointAtApi()
        val app = RuntimeEnvironment.getApplication()
        // propId defaults to 0. theFollowShootsPropIsAppliedOnOpen passes the id of a served prop
        // instead.
        dance = Robolectric.buildActivity(DanceActivity::class.java,
                Intent(app, DanceActivity::class.java).putExtra("key_video", File(app.cacheDir, "sample.mp4").path)
                        .putExtra("key_prop_id", propId)).setup().get()
        // the sample's pipeline is made on a worker thread
        idleUntil { video.renderPipeline?.input is VideoInput }
    }

    /**
     * The first click starts recording and the second stops it. Thread.sleep lets real time pass,
     * so the part's length is roughly ms plus the looper run. idle runs the main-thread tasks
     * posted in between.
     */
    private fun recordFor(ms: Long) {
        val record = dance.findViewById<View>(R.id.record)
        record.performClick()
        Thread.sleep(ms)
        shadowOf(dance.mainLooper).idle()
        record.performClick()
    }

    @Test
    fun theSamplePlaysFullAndATapOnTheSmallWindowSwapsItWithTheCamera() {
        open()
        // At open the sample fills root and the camera sits in the small window. A tap on the
        // window reverses the two parents.
        assertEquals(listOf(root, window), listOf(video.parent, camera.parent))
        window.performClick()
        assertEquals(listOf(window, root), listOf(video.parent, camera.parent))
    }

    @Test
    fun afterACameraSwitchTheFacesAndTheBeautyGoWithTheNewPreview() {
        // A back camera at id 0, beside the front camera at 1, gives switch_camera a second camera
        // to move to.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        open()
        val first = camera.renderPipeline
        dance.findViewById<View>(R.id.switch_camera).performClick()
        shadowOf(dance.mainLooper).idle()
        // The check compares identity, so the switch must build a new pipeline rather than reuse
        // the first.
        assertTrue(camera.renderPipeline !== first)
        assertTrue(camera.renderPipeline.renders.any { it is FacesOutput })
        assertTrue(camera.renderPipeline.filterRenders.any { it is IAdjustable })
    }

    @Test
    fun cancelFollowHidesTheSample() {
        open()
        dance.findViewById<View>(R.id.cancel_follow).performClick()
        assertEquals(View.INVISIBLE, video.visibility)
        assertEquals(listOf(window, root), listOf(video.parent, camera.parent))
        // the button now turns following back on, and its word says so
        assertEquals(dance.getString(R.string.text_follow), dance.findViewById<android.widget.TextView>(R.id.cancel_follow_label).text)
    }

    @Test
    fun theSpeedTabSetsTheSamplesSpeed() {
        open()
        // Child 2 of the speed tab is the half-speed entry, as the 0.5 assertion shows.
        dance.findViewById<NavigationTabStrip>(R.id.speed_tab).getChildAt(2).performClick()
        assertEquals(0.5f, player.getPlaybackSpeed())
    }

    @Test
    fun aSpeedTappedWhileTheSampleIsStillLoadingLeavesTheScreenUp() {
        // The activity is built only up to postCreate, so it is started but not resumed, and the
        // speed click lands before any sample pipeline exists. The test passes if resuming
        // afterwards still loads the sample without a crash.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        XbaseTestKit.pointAtApi()
        val app = RuntimeEnvironment.getApplication()
        // the sample starts loading when the screen resumes
        val controller = Robolectric.buildActivity(DanceActivity::class.java, Intent(app, DanceActivity::class.java)
                .putExtra("key_video", File(app.cacheDir, "sample.mp4").path)).create().start().postCreate(null)
        dance = controller.get()
        dance.findViewById<NavigationTabStrip>(R.id.speed_tab).getChildAt(2).performClick()
        controller.resume().visible()
        idleUntil { video.renderPipeline?.input is VideoInput }
    }

    @Test
    fun aRolledBackPartPutsTheSampleBackAtTheEndOfThePartsLeft() {
        open()
        @Suppress("UNCHECKED_CAST")
        val segments = BaseActivity::class.java.getDeclaredField("mSegments").apply { isAccessible = true }.get(dance) as List<Any>
        // single() fails unless exactly one RecordBridge segment exists.
        segments.filterIsInstance<RecordBridge>().single().setRecordableRender(FakeRecorder())
        // at half speed the sample moves half as far as the time recorded
        dance.findViewById<NavigationTabStrip>(R.id.speed_tab).getChildAt(2).performClick()
        val start = System.currentTimeMillis()
        recordFor(300)
        // This is the real time around the first part, which bounds what the progress bar may keep
        // after the rollback.
        val recorded = System.currentTimeMillis() - start
        Thread.sleep(510)
        recordFor(100)
        dance.findViewById<View>(R.id.rollback).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_right_button).performClick()
        val progress = dance.findViewById<RecordProgressView>(R.id.record_progress)
        // Progress times maxDuration gives the kept length in ms. For example, a measured 320 ms
        // first part at half speed must keep a value in (0, 160], and the sample player must sit
        // at that same position.
        val kept = progress.getProgress() * progress.maxDuration
        assertEquals(kept.toLong(), player.currentPosition.toLong())
        assertTrue("$kept of $recorded ms", kept > 0 && kept <= recorded / 2f)
    }

    @Test
    @Config(shadows = [FakeMediaExtractor::class])
    fun nextCombinesThePartsWithTheSamplesSoundAndOpensTheEditScreen() {
        FakeFfmpeg.useStandIn()
        val app = RuntimeEnvironment.getApplication()
        // a sample with a 3 s tone; a silent part of 1.5 s
        FakeFfmpeg.clip(File(app.cacheDir, "sample.mp4"), 3f)
        // The clip's bytes are what FakeRecorder writes at its output path, so the recorded part
        // is this 1.5 s clip without sound.
        val part = FakeFfmpeg.clip(File.createTempFile("part", ".mp4"), 1.5f, sound = false)
        open()
        @Suppress("UNCHECKED_CAST")
        val segments = BaseActivity::class.java.getDeclaredField("mSegments").apply { isAccessible = true }.get(dance) as List<Any>
        segments.filterIsInstance<RecordBridge>().single().setRecordableRender(FakeRecorder(part.readBytes()))
        recordFor(50)
        dance.findViewById<View>(R.id.next).performClick()
        // The work behind next completes off the main thread, so the test waits until an activity
        // start has been queued.
        idleUntil { shadowOf(dance).peekNextStartedActivity() != null }
        val edit = shadowOf(dance).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, edit.component!!.className)
        val info = edit.getSerializableExtra(VideoEditActivity.KEY_VIDEO_INFO) as VideoInfo
        // the sample's sound extracted, cut to the part and put under it
        val (seconds, streams) = FakeFfmpeg.probe(info.videoPath!!)
        // The result lasts about 1.5 s, the part's length rather than the sample's 3 s. Its audio
        // stream can only come from the sample, since the part has none.
        assertEquals(1.5f, seconds, 0.1f)
        assertEquals(listOf("video", "audio"), streams)
    }

    @Test
    fun theFollowShootsPropIsAppliedOnOpen() {
        XbaseTestKit.pointAtApi()
        // The served prop's id reaches the screen through open's key_prop_id extra.
        val id = CameraPanelsTest.servedProp("Tiara", "config.json" to """{"count":1,"filter":[{"type":1,"strength":40}]}""")
        open(id)
        // The effect render arrives asynchronously, so this wait is the test's only check.
        idleUntil { camera.renderPipeline.filterRenders.any { it is EffectRender } }
    }
}
