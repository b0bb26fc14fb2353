/*
 * Drives recording on the camera screen through its buttons. A Screen opens CameraActivity with a
 * duration in seconds and optional music. It reaches the activity's segments and the recorder, the
 * preview pipeline's last render, through private fields. partStarts plays the recorder's own
 * start, and editorOpened waits for the edit screen's intent and reads back the clip it names.
 * Each test clicks record, calls partStarts, and then stops, follows next, runs into the maximum
 * duration or rolls back. Idling the main looper after each step lets posted UI work run before
 * the asserts.
 */
package com.weibo.xvideo.camera.module.camera

import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.SpUtils
import com.weibo.lib.glcore.environment.TextureFitView
import com.weibo.lib.media.record.IRecordListener
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.module.camera.segment.CameraRecordSegment
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.base.data.entity.Music
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowDialog
import com.weibo.xvideo.camera.module.framed.ShadowSoundTouch
import com.weibo.xvideo.camera.manager.media.FakeFfmpeg
import java.io.File
import java.time.Duration

/**
 * Recording on the camera screen. The host has no working encoder, so the recorder is set to record
 * nothing and cannot start: each part is started here as the recorder would start it (its file
 * written, recording on, the listener the segment gave it told), and everything after that (stop,
 * finish, combine) runs as it is.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.weibo.soundtouch"], shadows = [ShadowSoundTouch::class])
class CameraRecordTest {

    /**
     * Properties initialise in declaration order: the first init block assigns controller before
     * activity reads it, and the second init block runs only once segments exist. recorder and
     * pipeline are getters, so they look up the view on each read.
     */
    class Screen(duration: Int, music: VideoDraftSound? = null) {
        val controller: ActivityController<CameraActivity>
        init {
            // the beauty panel loads the filter list from the API
            XbaseTestKit.pointAtApi()
            // Registers a front-facing camera at index 1, so the screen's preview has a camera to
            // open on the host.
            ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
            // setup() takes the activity through create, start and resume, so its views and
            // segments exist when this returns.
            controller = Robolectric.buildActivity(CameraActivity::class.java,
                    Intent().putExtra("key_duration", duration).putExtra("key_music", music)).setup()
        }
        val activity: BaseActivity = controller.get()
        /**
         * The cast fails if the pipeline's last render is not a RecordableRender.
         */
        val recorder get() = pipeline.lastRender as RecordableRender
        val pipeline get() = activity.findViewById<TextureFitView>(R.id.camera_texture_view).renderPipeline
        /**
         * mSegments is private in BaseActivity, so it is read by reflection, and the element type
         * cannot be checked.
         */
        @Suppress("UNCHECKED_CAST")
        val segments = BaseActivity::class.java.getDeclaredField("mSegments").apply { isAccessible = true }
                .get(activity) as List<BaseSegment<*>>
        /**
         * single() throws unless the screen holds exactly one record segment.
         */
        val record = segments.filterIsInstance<CameraRecordSegment>().single()
        /**
         * Set by editorOpened; the maximum-duration test reuses it to open the edit screen with
         * the same intent.
         */
        lateinit var editor: Intent
        fun view(id: Int): View = activity.findViewById(id)
        /** A segment's private field. */
        inline fun <reified T> segmentField(name: String): Any? = T::class.java.getDeclaredField(name)
                .apply { isAccessible = true }.get(segments.filterIsInstance<T>().single())

        /**
         * Each call looks up a private RecordableRender field by name and makes it accessible; get
         * and set below then act on the current recorder.
         */
        private fun field(name: String) = RecordableRender::class.java.getDeclaredField(name).apply { isAccessible = true }
        init {
            // the host's codecs take no frames and never end a stream: the recorder records nothing
            field("recordVideo").set(recorder, false)
            field("recordAudio").set(recorder, false)
        }

        /** What the recorder does once its encoders run: the file, recording on, onStart. */
        fun partStarts(content: String) = partStarts(content.toByteArray())

        /**
         * The bytes written here are what editorOpened later reads back as the clip, when only
         * this one part was recorded.
         */
        fun partStarts(content: ByteArray) {
            // Writes to the path the recorder holds for the current part, so each part's file
            // exists with known content.
            File(field("outputPath").get(recorder) as String).writeBytes(content)
            // With this set, the recorder reports that it is recording until a stop turns it off,
            // which the later isRecording checks rely on.
            field("recording").set(recorder, true)
            (field("recordListener").get(recorder) as IRecordListener).onStart()
            // Runs what onStart posted to the main thread, such as the button and panel changes,
            // before the test asserts on them.
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun editorOpened(): String {
            // The editor is started asynchronously, so this waits until a start is queued before
            // taking it.
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            editor = shadowOf(activity).nextStartedActivity
            val intent = editor
            assertEquals(VideoEditActivity::class.java.name, intent.component!!.className)
            // The clip path comes from the VideoInfo extra; the !! calls fail if the component or
            // the path is missing.
            return File((intent.getSerializableExtra(VideoEditActivity.KEY_VIDEO_INFO) as VideoInfo).videoPath!!).readText()
        }
    }

    @Test
    fun aPartRecordedAfterTheCountDownGoesThroughNextToTheEditor() {
        val screen = Screen(15)
        screen.view(R.id.record).performClick()
        // the 3 s count-down, then the part starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        screen.partStarts("part one")
        assertEquals(View.GONE, screen.view(R.id.beauty).visibility)
        // next stays off until the parts pass 3 s
        assertFalse(screen.view(R.id.next).isEnabled)
        // The colour while next is disabled, compared below to show that the colour changes once
        // it is enabled.
        val off = (screen.view(R.id.next) as TextView).currentTextColor
        // Waits in real time while the recorded length grows past 3 s.
        idleUntil { screen.view(R.id.next).isEnabled }
        assertTrue(off != (screen.view(R.id.next) as TextView).currentTextColor)
        // totalDuration is in milliseconds, so 3000 is the 3 s threshold.
        assertTrue(screen.record.totalDuration > 3000)
        // A second click on record stops the running part.
        screen.view(R.id.record).performClick()
        assertFalse(screen.recorder.isRecording)
        assertEquals(View.VISIBLE, screen.view(R.id.beauty).visibility)
        screen.view(R.id.next).performClick()
        assertEquals("part one", screen.editorOpened())
    }

    @Test
    fun threePartsAreJoinedByFfmpegIntoTheClipTheEditorOpens() {
        // Zero turns the count-down off, so each record click starts at once; it must be stored
        // before the screen opens.
        SpUtils.putInt("key_camera_page_count_down", 0)
        FakeFfmpeg.useStandIn()
        // A 1.2 s clip written to a temporary file; its bytes become the content of each of the
        // three parts.
        val part = FakeFfmpeg.clip(File.createTempFile("part", ".mp4"), 1.2f).readBytes()
        val screen = Screen(15)
        repeat(3) {
            screen.view(R.id.record).performClick()
            screen.partStarts(part)
            // Keeps each part recording for about 1.1 s of wall time before the stop click.
            Thread.sleep(1100)
            screen.view(R.id.record).performClick()
        }
        screen.view(R.id.next).performClick()
        idleUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val info = shadowOf(screen.activity).nextStartedActivity.getSerializableExtra(VideoEditActivity.KEY_VIDEO_INFO) as VideoInfo
        // Returns the joined file's length in seconds and the kinds of streams it holds.
        val (seconds, streams) = FakeFfmpeg.probe(info.videoPath!!)
        // Three parts of 1.2 s give 3.6 s, allowed to be off by 0.2.
        assertEquals(3.6f, seconds, 0.2f)
        assertEquals(listOf("video", "audio"), streams)
    }

    @Test
    fun thePartsEndAndGoToTheEditorAtTheMaximumDuration() {
        SpUtils.putInt("key_camera_page_count_down", 0)
        // Every media file the shadowed player opens reports a length of 60000 ms with no
        // preparation delay, so the music can be played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val cut = File.createTempFile("cut", ".aac").apply { writeText("music") }
        // A maximum of 1 s, so the single part reaches the limit without a stop click.
        val screen = Screen(1, VideoDraftSound().apply { music = Music().apply { id = 9; image = "cover9" }; musicCutPath = cut.path })
        screen.view(R.id.record).performClick()
        screen.partStarts("one second")
        // No next click is made: reaching the maximum alone stops recording and opens the editor.
        assertEquals("one second", screen.editorOpened())
        assertFalse(screen.recorder.isRecording)
        // More than 1000 ms had been recorded when it stopped.
        assertTrue(screen.record.totalDuration > 1000)
        // the edit screen keeps the camera's music for the draft
        val draft = Robolectric.buildActivity(VideoEditActivity::class.java, screen.editor).setup().get().data.draft
        // The music's numeric id 9 reaches the draft as the string "9".
        assertEquals("9", draft.cameraMusicId)
    }

    @Test
    fun theLastPartIsRolledBackAfterTheConfirmAndTheMusicButtonComesBackWithNoPartLeft() {
        SpUtils.putInt("key_camera_page_count_down", 0)
        val screen = Screen(15)
        screen.view(R.id.record).performClick()
        screen.partStarts("part")
        screen.view(R.id.record).performClick()
        // Once a part exists, the rollback button shows.
        assertEquals(View.VISIBLE, screen.view(R.id.rollback).visibility)
        // with a part recorded, closing the prop panel leaves the music button hidden
        screen.view(R.id.prop).performClick()
        screen.view(R.id.camera_list_show_mask).performClick()
        assertEquals(View.GONE, screen.view(R.id.music_btn).visibility)

        screen.view(R.id.rollback).performClick()
        // The dialog's right button confirms the rollback.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_right_button).performClick()
        // After the only part is rolled back, no part is left, the rollback button is hidden
        // again, and next is disabled.
        assertTrue(screen.record.isEmpty())
        assertEquals(View.INVISIBLE, screen.view(R.id.rollback).visibility)
        assertFalse(screen.view(R.id.next).isEnabled)
        assertEquals(View.VISIBLE, screen.view(R.id.music_btn).visibility)
        // With no part, opening the prop panel hides the music button, and closing it through its
        // mask shows it again.
        screen.view(R.id.prop).performClick()
        assertEquals(View.GONE, screen.view(R.id.music_btn).visibility)
        screen.view(R.id.camera_list_show_mask).performClick()
        assertEquals(View.VISIBLE, screen.view(R.id.music_btn).visibility)
    }
}
