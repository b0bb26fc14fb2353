/*
 * Runs FramedActivity under Robolectric with a front camera, the sample path and an optional
 * sound, then checks how it records. After setup, open swaps the record segment's render for a
 * recorder whose state the tests can read. The tests look into the texture view's render pipeline.
 * Its input is a HorizontalMultiInput whose pipeline 0 is the camera and pipeline 1 is the sample
 * video. They press the shutter and then check the progress view, the rollback, next and music
 * buttons, the dialogs, and the edit activity that gets started.
 */
package com.weibo.xvideo.camera.module.framed

import android.content.Intent
import android.hardware.Camera
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.RecordableRender
import com.weibo.lib.render.video.VideoInput
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.CameraActionManager
import com.weibo.xvideo.camera.manager.media.FakeFfmpeg
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.manager.render.PropManager
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.manager.render.renders.HorizontalMultiInput
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.manager.render.source.CameraInput
import com.weibo.xvideo.camera.module.camera.CameraPanelsTest
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.dance.DanceScreenTest.FakeRecorder
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.view.CameraTypeGallery
import com.weibo.xvideo.camera.view.RecordProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The framed screen: the camera beside the sample, shot by tap or long press, parts, and the
 * edit screen with the sample's sound. No encoder here: the record segment gets a FakeRecorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSoundTouch::class], instrumentedPackages = ["com.weibo.soundtouch"])
class FramedScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only a path: the activity gets it as an extra, and a test looks for it in the ffmpeg runs,
     * but nothing here writes the file.
     */
    private val sample = File(app.cacheDir, "sample.mp4").path
    /**
     * Set only by open, so every test must call open before it touches shutter, progress or
     * framed.
     */
    private lateinit var framed: FramedActivity
    /**
     * The default render that open installs; tests that use it read its isRecording to see whether
     * a part is running.
     */
    private val recorder = FakeRecorder()
    /**
     * Both are getters, so each read looks the view up again in the current framed and works only
     * after open.
     */
    private val shutter get() = framed.findViewById<View>(R.id.shutter_view)
    private val progress get() = framed.findViewById<RecordProgressView>(R.id.record_progress)

    /**
     * Every test passes pressType 0; the long-press test later switches to 1 through the tab, and
     * the activity writes the same preference back.
     */
    private fun open(pressType: Int, sound: VideoDraftSound? = null, recorder: RecordableRender = this.recorder) {
        // the beauty panel loads the filter list from the API
        XbaseTestKit.pointAtApi()
        // Registers camera id 1 as front-facing in the shadow camera list before the activity is
        // built, so the camera input finds a front camera during setup.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Both preferences are written before buildActivity, so the activity reads them as it is
        // set up.
        PreferenceUtil.putInt("key_framed_page_count_down", 0)
        PreferenceUtil.putInt("type_camera_press", pressType)
        // setup() takes the activity through create, start and resume; a null sound still goes in
        // as the key_music extra.
        framed = Robolectric.buildActivity(FramedActivity::class.java,
                Intent(app, FramedActivity::class.java).putExtra("key_video", sample).putExtra("key_music", sound)).setup().get()
        @Suppress("UNCHECKED_CAST")
        val segments = BaseActivity::class.java.getDeclaredField("mSegments").apply { isAccessible = true }.get(framed) as List<Any>
        segments.filterIsInstance<RecordBridge>().single().setRecordableRender(recorder)
    }

    /**
     * The first click starts a part and the second ends it. In between, the paused main looper
     * runs 150 ms of posted work and the wall clock also moves 150 ms, so the gap between the two
     * taps is seen on both clocks. The final idle runs whatever the stop posted.
     */
    private fun tapTwice() {
        shutter.performClick()
        shadowOf(framed.mainLooper).idleFor(Duration.ofMillis(150))
        Thread.sleep(150)
        shutter.performClick()
        shadowOf(framed.mainLooper).idle()
    }

    @Test
    fun theCameraAndTheSampleGoSideBySideIntoTheViewAndTheRecorder() {
        open(0)
        // The casts to HorizontalMultiInput and its inputs turn a changed pipeline shape into a
        // ClassCastException or a failed assertion.
        val pipeline = framed.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline
        val multi = pipeline.input as HorizontalMultiInput
        assertTrue(multi.renderPipelines[0].input is CameraInput)
        assertTrue(multi.renderPipelines[1].input is VideoInput)
        // The last render is the recorder that open installed, so what the recorder gets is the
        // combined picture and not the camera alone.
        assertTrue(pipeline.lastRender is RecordableRender)
    }

    @Test
    fun theBeautyLevelsGoIntoTheCamerasHalfOnceEach() {
        open(0)
        val multi = framed.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline.input as HorizontalMultiInput
        val camera = multi.renderPipelines[0]
        // chosen in onCreate (the filter; buffing 3, face 2, eye 3 at first), in the pipeline the
        // camera brings later
        val levels = { camera.filterRenders.count { it is IAdjustable && it !is SwitchRender } }
        assertTrue(camera.filterRenders.any { it is SwitchRender })
        // The three starting levels are buffing, face and eye.
        assertEquals(3, levels())
        framed.findViewById<View>(R.id.beauty).performClick()
        framed.findViewById<RadioButton>(R.id.white_btn).performClick()
        // Level 2 and then level 3 are picked for whitening. The count grows by one (3 to 4) and
        // not two, because picking again replaces the render. The stored level is the last one
        // picked, 3.
        framed.findViewById<RadioButton>(R.id.level_2).performClick()
        framed.findViewById<RadioButton>(R.id.level_3).performClick()
        assertEquals(4, levels())
        assertEquals(3, PreferenceUtil.getInt("key_framed_page_white_level", 0))
    }

    @Test
    fun theServersFiltersShowInTheFirstOpenPanelAndOneApplies() {
        // Reset with null here and again at the end, so the panel loads these filters on its first
        // open and later tests do not see them.
        FilterManager.setFilterResponses(null)
        // Two zip files whose content is just their name, placed under the kit's filters folder;
        // mkdirs creates the folder on the first write.
        val served = listOf("Dawn", "Dusk").map { File(XbaseTestKit.files, "filters/$it.zip").apply { parentFile.mkdirs(); writeText(it) } }
        open(0)
        framed.findViewById<View>(R.id.beauty).performClick()
        val gallery = framed.findViewById<RecyclerView>(R.id.filter_gallery)
        val adapter = gallery.adapter as FilterAdapter
        // Polls until the adapter lists both served filters, since the list arrives from the API
        // after the panel opens.
        idleUntil { adapter.filters.count { it!!.name == "Dawn" || it.name == "Dusk" } == 2 }
        // Lets the gallery lay out its rows, so findViewHolderForAdapterPosition does not return
        // null.
        shadowOf(framed.mainLooper).idle()
        val dusk = adapter.filters.indexOfFirst { it!!.name == "Dusk" }
        gallery.findViewHolderForAdapterPosition(dusk)!!.itemView.performClick()
        val camera = (framed.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline.input as HorizontalMultiInput).renderPipelines[0]
        // An identity check: the switch render must hold the very renderer object of the tapped
        // adapter entry, not an equal copy.
        assertTrue(camera.filterRenders.filterIsInstance<SwitchRender>().single().currentRender === adapter.filters[dusk]!!.renderer)
        // Deletes the two zip files so later tests do not find them.
        served.forEach { it.delete() }
        FilterManager.setFilterResponses(null)
    }

    @Test
    fun aTapStartsAPartAndAnotherEndsIt() {
        open(0)
        tapTwice()
        assertEquals(false, recorder.isRecording)
        // Any positive progress shows that the part got a length; the exact value depends on the
        // 150 ms gap.
        assertTrue(progress.getProgress() > 0f)
        assertEquals(View.VISIBLE, framed.findViewById<View>(R.id.rollback).visibility)
    }

    @Test
    fun aTapTheRecorderRefusesLeavesTheShutterIdle() {
        // This recorder refuses every start.
        open(0, recorder = object : RecordableRender() {
            override fun startRecording() = false
        })
        shutter.performClick()
        // Reads the shutter's private state by reflection. It must still be 0, the value it has
        // before any tap, because the refused start leaves it there.
        assertEquals(0, shutter.javaClass.getDeclaredField("state").apply { isAccessible = true }.get(shutter))
    }

    @Test
    fun theLongPressTabIsKeptAndAPressRecordsWhileHeld() {
        open(0)
        // Tab 1 is the long-press mode; the idle lets the selection reach the preference that open
        // wrote as 0.
        framed.findViewById<CameraTypeGallery>(R.id.camera_type_tab).setSelection(1)
        shadowOf(framed.mainLooper).idle()
        assertEquals(1, PreferenceUtil.getInt("type_camera_press", 0))
        val now = SystemClock.uptimeMillis()
        // Only a press is sent. The 300 ms idle lets the shutter act on the held press, so
        // recording is already running before the release.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(framed.mainLooper).idleFor(Duration.ofMillis(300))
        assertTrue(recorder.isRecording)
        // The release carries the same down time with an event time 400 ms later; recording stops
        // as soon as it is dispatched, with no idle.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(false, recorder.isRecording)
    }

    @Test
    fun aRolledBackPartIsDropped() {
        open(0)
        tapTwice()
        // the music can be changed only before the first part
        assertEquals(View.GONE, framed.findViewById<View>(R.id.music_btn).visibility)
        // Rollback asks first; the dialog's right button confirms the drop.
        framed.findViewById<View>(R.id.rollback).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_right_button).performClick()
        // With the only part dropped, progress is back to 0. Next hides because there is nothing
        // to combine, and the music button comes back.
        assertEquals(0f, progress.getProgress())
        assertEquals(View.GONE, framed.findViewById<View>(R.id.next).visibility)
        assertEquals(View.VISIBLE, framed.findViewById<View>(R.id.music_btn).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the music name's marquee needs a text width
    fun theMusicButtonShowsTheSamplesSoundAndItsSheetCancelsIt() {
        // The sound goes in as the key_music extra, with a named Music of type 1.
        open(0, VideoDraftSound().apply { music = Music().apply { name = "sample song"; type = 1 } })
        val cover = framed.findViewById<View>(R.id.music_cover)
        assertEquals(View.VISIBLE, cover.visibility)
        framed.findViewById<View>(R.id.music_btn).performClick()
        // Cancelling in the music sheet removes the sample's sound, so the cover hides.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_cancel).performClick()
        assertEquals(View.GONE, cover.visibility)
    }

    @Test
    fun aPickedPropGoesIntoTheCamerasHalfBeforeTheRecorderThePartsKeepItsIdAndTurnOffTakesItOut() {
        // The served config has one filter entry; the returned id is used both to find the prop
        // and, as an Int, to match the part.
        val id = CameraPanelsTest.servedProp("Cape", "config.json" to """{"count":1,"filter":[{"type":1,"strength":40}]}""")
        FakeFfmpeg() // next combines the parts
        open(0)
        framed.findViewById<View>(R.id.prop).performClick()
        val grid = framed.findViewById<RecyclerView>(R.id.camera_prop_rv)
        // Waits until the prop is known and the grid has a row at its index plus one, because the
        // close item comes first.
        idleUntil { PropManager.findPropById(id) != null && grid.adapter!!.itemCount > PropManager.indexOfProp(id) + 1 }
        // the close item comes first
        shadowOf(framed.mainLooper).idleFor(Duration.ofSeconds(1))
        // Position is the prop's index plus one, skipping the leading close item.
        grid.findViewHolderForAdapterPosition(PropManager.indexOfProp(id) + 1)!!.itemView.performClick()
        // the camera's half feeds the multi-input, whose last render is the recorder
        val camera = (framed.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline.input as HorizontalMultiInput).renderPipelines[0]
        // Applying the prop adds an EffectRender to the camera's pipeline only, not to the
        // sample's.
        idleUntil { camera.filterRenders.any { it is EffectRender } }
        tapTwice()
        framed.findViewById<View>(R.id.next).performClick()
        idleUntil { shadowOf(framed).peekNextStartedActivity() != null }
        // After next, partList3 holds the single recorded part, and that part carries the prop's
        // id.
        assertEquals(id.toInt(), CameraActionManager.partList3!!.single().propId)
        framed.findViewById<View>(R.id.props_turn_off).performClick()
        // Turning the prop off removes the EffectRender right away; no idle comes before the
        // check.
        assertFalse(camera.filterRenders.any { it is EffectRender })
    }

    @Test
    fun nextCombinesThePartsWithTheSamplesSoundForTheEditScreen() {
        // Created before open so that next's combine runs through it; runs() then lists the
        // command lines it got.
        val ffmpeg = FakeFfmpeg()
        open(0)
        tapTwice()
        framed.findViewById<View>(R.id.next).performClick()
        // The edit activity starts only after the combine, so the test polls instead of checking
        // right after the click.
        idleUntil { shadowOf(framed).peekNextStartedActivity() != null }
        val edit = shadowOf(framed).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, edit.component!!.className)
        // A source of 2 is the value this screen passes to the edit screen.
        assertEquals(2, edit.getIntExtra(VideoEditActivity.KEY_SOURCE, 0))
        val info = edit.getSerializableExtra(VideoEditActivity.KEY_VIDEO_INFO) as VideoInfo
        // the sample's sound extracted and mixed in: the stand-in ffmpeg's output
        assertTrue(ffmpeg.runs().first().contains(sample))
        assertEquals("out", File(info.videoPath!!).readText().trim())
    }
}
