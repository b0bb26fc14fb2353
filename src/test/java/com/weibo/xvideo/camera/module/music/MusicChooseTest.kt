/*
 * Walks the music chooser with song files written into XbaseTestKit.files under music/<tag>/. Each
 * test picks a tag in the chooser's grid, opens MusicListActivity from the intent the chooser
 * started, then acts on a row. Cuts collects the CutMusicEvents posted on EventBusHelper, and the
 * tests check the events' paths against the edit screen, the file sizes and the cut audio. The
 * last test also runs the framed camera and the cut screen with FakeFfmpeg, and checks the length
 * and pitch of each cut.
 */
package com.weibo.xvideo.camera.module.music

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.StateListDrawable
import android.hardware.Camera
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.media.FakeFfmpeg
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.module.framed.FramedActivity
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicChooseTest {

    /**
     * A getter, so the Application is read on every use and not when the test instance is made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registered on EventBusHelper for one test or one loop pass, then unregistered, so its list
     * holds only that run's events.
     */
    class Cuts {
        val events = mutableListOf<CutMusicEvent>()

        @Subscribe
        fun onCut(event: CutMusicEvent) {
            events += event
        }
    }

    /** The tag grid's cells of the chooser's first page, once laid out. */
    private fun tagCells(chooser: MusicChooseActivity): RecyclerView {
        val pager = chooser.findViewById<ViewPager>(R.id.tag_pager)
        // The pager creates its first page and the page lays out its grid only after the looper
        // runs, so both child counts are polled.
        idleUntil { pager.childCount > 0 && pager.getChildAt(0).findViewById<RecyclerView>(R.id.tag_grid).childCount > 0 }
        return pager.getChildAt(0).findViewById(R.id.tag_grid)
    }

    @Test
    fun aMusicUsedFromItsTagsListGoesToTheEditScreenOnEveryTap() {
        XbaseTestKit.pointAtApi()
        // The folder is the tag ("Sea") and the part after " - " is the song name; 4096 patterned
        // bytes give the size checked later.
        File(XbaseTestKit.files, "music/Sea/Ann - Waves.mp3").apply { parentFile.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        // The edit screen is built first, with a video path, because the cut event is expected to
        // set its data.
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, Intent(app, VideoEditActivity::class.java)
                .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = "/v/m.mp4" })).setup().get()
        val cuts = Cuts().also { EventBusHelper.register(it) }

        // the edit screen's chooser (not from the camera): a tag opens its list with that flag
        val chooser = Robolectric.buildActivity(MusicChooseActivity::class.java,
                Intent(app, MusicChooseActivity::class.java).putExtra("key_is_from_camera", false)).setup().get()
        val cells = tagCells(chooser)
        (0 until cells.childCount).map { cells.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name).text == "Sea" }.performClick()
        val open = shadowOf(chooser).nextStartedActivity
        // The list keeps the chooser's flag; true as the default would show if the extra were
        // lost.
        assertFalse(open.getBooleanExtra("key_is_from_camera", true))
        val list = Robolectric.buildActivity(MusicListActivity::class.java, open).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.music_list)
        // A lambda, because the rows appear only after loading, and the first one with a use
        // button is looked up again on each call.
        val row = { (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.use) != null } }
        idleUntil { row() != null }

        // the first use downloads it; later ones use the cached file at once
        val use = row()!!.findViewById<View>(R.id.use)
        use.performClick()
        // The first use needs the download, so the test waits for the first event before tapping
        // again.
        idleUntil { cuts.events.size == 1 }
        use.performClick()
        use.performClick()
        // Two more taps give events 2 and 3 from the cached file.
        idleUntil { cuts.events.size == 3 }
        val path = cuts.events.last().getCutMusicPath()
        // The cut path points at the whole 4096-byte file.
        assertEquals(4096L, File(path).length())
        assertEquals(path, edit.data.musicPath)
        assertEquals("Waves", edit.data.music!!.name)
        assertTrue(chooser.isFinishing && list.isFinishing)
        EventBusHelper.unregister(cuts)
    }

    @Test
    fun aTagShowsItsDefaultIconAtRestAndItsOtherOnePressed() {
        XbaseTestKit.pointAtApi()
        val tag = File(XbaseTestKit.files, "music/Dawn").apply { mkdirs() }
        File(tag, "Cy - Light.mp3").writeText("light")
        // the icons told apart by their sizes: 2 px pressed, 6 px at rest
        for ((name, size) in listOf("cover" to 2, "cover_default" to 6)) File(tag, "$name.png").outputStream().use {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val cells = tagCells(Robolectric.buildActivity(MusicChooseActivity::class.java).setup().get())
        val icon = (0 until cells.childCount).map { cells.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name).text == "Dawn" }.findViewById<ImageView>(R.id.icon)
        // The icon is loaded after layout; only a StateListDrawable switches with the pressed
        // state.
        idleUntil { icon.drawable is StateListDrawable }
        val atRest = icon.drawable.current.intrinsicWidth
        icon.isPressed = true
        assertTrue(atRest > icon.drawable.current.intrinsicWidth)
    }

    @Test
    fun aRowsUseSlidesInWhileItsMusicIsPlayedAndOutWhenAnotherRowIsPlayed() {
        XbaseTestKit.pointAtApi()
        // Two songs under one tag give the two rows compared below.
        for (song in listOf("Ann - Rain", "Bob - Hail")) File(XbaseTestKit.files, "music/Storm/$song.mp3").apply { parentFile.mkdirs(); writeText(song) }
        val chooser = Robolectric.buildActivity(MusicChooseActivity::class.java).setup().get()
        val cells = tagCells(chooser)
        (0 until cells.childCount).map { cells.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name).text == "Storm" }.performClick()
        val rows = Robolectric.buildActivity(MusicListActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
                .findViewById<RecyclerView>(R.id.music_list)
        idleUntil { rows.childCount >= 2 }
        // a use lies inside its row only once slid in
        val shown = { (0..1).map { rows.getChildAt(it).let { row -> row.findViewById<View>(R.id.use).right <= row.width } } }
        // Before any play, neither row's use has slid in.
        assertEquals(listOf(false, false), shown())
        // Playing row 0 should give [true, false]; playing row 1 after it should give [false,
        // true], since row 0's use slides out again.
        for ((row, expected) in listOf(0 to listOf(true, false), 1 to listOf(false, true))) {
            rows.getChildAt(row).findViewById<View>(R.id.play).performClick()
            // One second covers the slide animation before the positions are read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals(expected, shown())
        }
    }

    @Test
    fun listedSongsOfTwoFormatsAreCutForTheFramedCamerasFifteenSecondsFromAChosenStart() {
        FakeFfmpeg.useStandIn()
        XbaseTestKit.pointAtApi()
        // A front camera is added so the framed camera can open.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // tones that rise 100 Hz a second: a 40 s MP3 cut from 12 s (1300 Hz), a 27 s m4a cut from 5 s (600 Hz)
        for ((name, seconds, from) in listOf(Triple("Rise/Song.mp3", 40, 12), Triple("Fall/Song.m4a", 27, 5))) {
            // tone writes a file of the given length in seconds: 40 for the MP3 and 27 for the
            // m4a.
            val song = FakeFfmpeg.tone(File(XbaseTestKit.files, "music/$name").apply { parentFile.mkdirs() }, seconds.toFloat())
            val cuts = Cuts().also { EventBusHelper.register(it) }
            val framed = Robolectric.buildActivity(FramedActivity::class.java, Intent(app, FramedActivity::class.java)
                    .putExtra("key_video", File(app.cacheDir, "sample.mp4").path)).setup().get()

            // no music yet: the camera's music button opens the chooser, the tag its list, listed with its length
            framed.findViewById<View>(R.id.music_btn).performClick()
            val chooser = Robolectric.buildActivity(MusicChooseActivity::class.java, shadowOf(framed).nextStartedActivity).setup().get()
            val cells = tagCells(chooser)
            (0 until cells.childCount).map { cells.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text == name.substringBefore('/') }.performClick()
            val rows = Robolectric.buildActivity(MusicListActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
                    .findViewById<RecyclerView>(R.id.music_list)
            val row = { (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.use) != null } }
            idleUntil { row() != null }
            // The length is listed as "00:" plus the seconds: "00:40" and "00:27".
            assertEquals("00:$seconds", row()!!.findViewById<TextView>(R.id.duration).text.toString())
            row()!!.findViewById<View>(R.id.use).performClick()
            idleUntil { cuts.events.size == 1 }

            // its sheet's cut opens the cut screen for 15 s: from the chosen start
            framed.findViewById<View>(R.id.music_btn).performClick()
            ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list).performItemClick(null, 0, 0)
            val screen = Robolectric.buildActivity(MusicPlayActivity::class.java, shadowOf(framed).nextStartedActivity).setup().get()
            // The seek bar counts milliseconds: a start of 12 s is 12000.
            screen.findViewById<SeekBar>(R.id.cut_seek_bar).progress = from * 1000
            screen.findViewById<View>(R.id.use).performClick()
            idleUntil { cuts.events.size == 2 }
            val cut = cuts.events.last().getCutMusicPath()
            // The cut is an .mp3 even when the source is .m4a.
            assertTrue(cut.endsWith(".mp3") && screen.isFinishing)
            // probe's first value should be 15 s within 0.1 s; the song's path is the failure
            // message.
            assertEquals(name, 15f, FakeFfmpeg.probe(cut).first, 0.1f)
            // The expected pitch is 100 × (start + 1) Hz, checked within 20 Hz: 1300 for a 12 s
            // start.
            assertEquals(name, 100f * (from + 1), FakeFfmpeg.pitch(cut, 0.2f).toFloat(), 20f)
            // The event's start time is the seek bar's millisecond value as a string.
            assertEquals("${from * 1000}", cuts.events.last().getMusic().startTime)
            EventBusHelper.unregister(cuts)
            // The song is deleted so the next pass's list shows only its own tag's file.
            song.delete()
        }
    }
}
