/*
 * Drives the camera screen's panels through CameraRecordTest.Screen, which builds the camera
 * activity along with its preview pipeline, controller, recorder and segments. The panels cover
 * picking filters and beauty levels, listing server filters, applying props with their music, and
 * choosing music for recording. Choices are saved to SpUtils and to the render state, and several
 * tests check that a pipeline built after pause and resume still carries them. Props come from
 * servedProp, which lets the test kit's API list an encrypted zip. SoundTouch is shadowed, and
 * each test sets MediaPlayer's duration through Robolectric's shadow.
 */
package com.weibo.xvideo.camera.module.camera

import android.media.MediaPlayer
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Md5Utils
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.manager.render.PropManager
import com.weibo.xvideo.camera.manager.render.effect.EffectRender
import com.weibo.xvideo.camera.manager.render.filter.TransitionFilter
import com.weibo.xvideo.camera.module.common.adapter.FilterAdapter
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.common.segment.MusicSegment
import com.weibo.xvideo.camera.module.common.segment.PropSegment
import com.weibo.xvideo.camera.module.music.MusicChooseActivity
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import com.weibo.xvideo.camera.module.framed.ShadowSoundTouch
import java.io.File
import java.time.Duration

/**
 * The camera screen's panels: filters and beauty levels, props, music.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.weibo.soundtouch"], shadows = [ShadowSoundTouch::class])
class CameraPanelsTest {
    companion object {
        /** A prop the API stand-in lists (props/NAME.zip), zipped and locked as the server's are; its id. */
        fun servedProp(name: String, vararg entries: Pair<String, String>): Long {
            // A placeholder file is written first so the API lists the prop and gives its id. It
            // is then deleted, so zip4j builds a new archive holding only the real entries.
            val zip = File(XbaseTestKit.files, "props/$name.zip").apply { parentFile.mkdirs(); writeText(name) }
            // Takes the id of the listed prop whose zip_url ends with this prop's path.
            val id = XbaseTestKit.call("prop/list")["data"].asJsonObject["props"].asJsonArray.map { it.asJsonObject }
                    .first { it["zip_url"].asString.endsWith("props/$name.zip") }["id"].asLong
            zip.delete()
            for ((entry, text) in entries) {
                ZipFile(zip).addStream(text.byteInputStream(), ZipParameters().apply {
                    compressionMethod = Zip4jConstants.COMP_DEFLATE
                    // Every entry sits under a folder named by the prop's id.
                    fileNameInZip = "$id/$entry"
                    setSourceExternalStream(true)
                    setEncryptFiles(true)
                    encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
                    // Every entry is encrypted with standard zip encryption, using a password
                    // derived from the prop's id.
                    setPassword(Md5Utils.md5("wbcamera_$id"))
                })
            }
            return id
        }
    }

    /**
     * Runs the main looper's work due within one second, which lets RecyclerViews lay out their
     * items.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * View holders only exist after layout, so the list is laid out first; the !! fails if the
     * position has no holder.
     */
    private fun clickItem(list: RecyclerView, position: Int) {
        layout()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun aPickedFilterAndBeautyLevelsAreKeptAndGoIntoEachNewPreviewPipeline() {
        val screen = CameraRecordTest.Screen(15)
        // The segments are held in a private field, so reflection is needed to reach renderState.
        val state = (CameraActivity::class.java.getDeclaredField("data").apply { isAccessible = true }
                .get(screen.activity) as CameraSegments).renderState
        // the kept levels (buffing 3, face 2, eye 3 by default) and the filter came before the preview
        val renders = listOf(state.buffingFilter, state.faceFilter, state.eyeFilter).map { it!!.renderer }
        // The kept beauty renders must already be in the first preview pipeline.
        assertTrue(screen.pipeline.filterRenders.containsAll(renders))
        assertTrue(screen.pipeline.filterRenders.any { it is TransitionFilter })

        screen.view(R.id.beauty).performClick()
        // The filter's gallery position matches its index in FilterManager.filters, so position 2
        // saves that entry's id.
        clickItem(screen.activity.findViewById(R.id.filter_gallery), 2)
        assertEquals(FilterManager.filters[2].id, SpUtils.getInt("key_camera_page_filter_id", -1))
        screen.view(R.id.white_btn).performClick()
        // The white level is chosen after switching to its button, and level 4 is saved as 4.
        screen.view(R.id.level_4).performClick()
        assertEquals(4, SpUtils.getInt("key_camera_page_white_level", -1))

        // the camera opens again after a pause, with a new pipeline that gets them all
        val first = screen.pipeline
        // Pausing and resuming reopens the camera with a new pipeline.
        screen.controller.pause().resume()
        assertTrue(first !== screen.pipeline)
        // The new pipeline must carry the white render chosen since the first open, along with the
        // earlier three.
        assertTrue(screen.pipeline.filterRenders.containsAll(renders + state.whiteFilter!!.renderer))
        assertTrue(screen.pipeline.filterRenders.any { it is TransitionFilter })
    }

    @Test
    fun theRecordButtonsWordGoesWithItUnderTheBeautyPanelAndComesBack() {
        val screen = CameraRecordTest.Screen(15)
        val parent = screen.view(R.id.record).parent as ViewGroup
        // The word is the sibling TextView whose labelFor names the record button.
        val word = (0 until parent.childCount).map { parent.getChildAt(it) }.single { (it as? TextView)?.labelFor == R.id.record }
        screen.view(R.id.beauty).performClick()
        layout()
        assertEquals(View.GONE, word.visibility)
        // Tapping the mask closes the panel, and the word shows again.
        screen.view(R.id.filter_mask).performClick()
        layout()
        assertEquals(View.VISIBLE, word.visibility)
    }

    @Test
    fun theServersFiltersJoinTheGalleryInTheFirstCameraSession() {
        // Both server lists are cleared so the first camera session fetches them; Dawn.zip is then
        // listed by the API.
        FilterManager.setFilterResponses(null)
        val served = File(XbaseTestKit.files, "filters/Dawn.zip").apply { parentFile.mkdirs(); writeText("Dawn") }
        val screen = CameraRecordTest.Screen(15)
        val adapter = screen.activity.findViewById<RecyclerView>(R.id.filter_gallery).adapter as FilterAdapter
        XbaseTestKit.idleUntil { adapter.filters.any { it!!.name == "Dawn" } }
        // Once the server filter arrives, the gallery shows the whole list.
        assertEquals(FilterManager.filters.size, adapter.itemCount)
        served.delete()
        FilterManager.setFilterResponses(null)
    }

    @Test
    fun aPickedPropIsDownloadedIntoTheEffectChainAndItsMusicPlaysAgainAfterAPause() {
        // Every media file reports a duration of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val id = servedProp("Crown", "config.json" to """{"count":1,"audio":"bgm.mp3","filter":[{"type":1,"strength":40}]}""",
                "bgm.mp3" to "bgm")

        val screen = CameraRecordTest.Screen(15)
        screen.view(R.id.prop).performClick()
        val grid = screen.activity.findViewById<RecyclerView>(R.id.camera_prop_rv)
        // Waits until the prop is known and the grid holds its item; the +1 accounts for the close
        // item at position 0.
        idleUntil { PropManager.findPropById(id) != null && grid.adapter!!.itemCount > PropManager.indexOfProp(id) + 1 }
        // the close item comes first
        clickItem(grid, PropManager.indexOfProp(id) + 1)
        // the effect goes before the recorder, and into the pipeline of the next camera open
        val recorded = { screen.pipeline.filterRenders.let { it.indexOfFirst { r -> r is EffectRender } in 0 until it.indexOf(screen.recorder) } }
        idleUntil(recorded)
        // Reads PropSegment's private player each time, because the segment may replace it.
        val player = { screen.segmentField<PropSegment>("propPlayer") as MediaPlayer }
        assertTrue(player().isPlaying)
        screen.controller.pause()
        assertFalse(player().isPlaying)
        screen.controller.resume()
        assertTrue(player().isPlaying)
        // The effect still comes before the recorder in the pipeline built after resume.
        assertTrue(recorded())
    }

    @Test
    fun aPropTakenOffWhileAMusicIsChosenStaysSilentOnceTheMusicIsCancelled() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val id = servedProp("Veil", "config.json" to """{"count":1,"audio":"bgm.mp3","filter":[{"type":1,"strength":40}]}""",
                "bgm.mp3" to "bgm")
        val screen = CameraRecordTest.Screen(15)
        screen.view(R.id.prop).performClick()
        val grid = screen.activity.findViewById<RecyclerView>(R.id.camera_prop_rv)
        idleUntil { PropManager.findPropById(id) != null && grid.adapter!!.itemCount > PropManager.indexOfProp(id) + 1 }
        clickItem(grid, PropManager.indexOfProp(id) + 1)
        // Nullable here, because the player may be gone once the prop is taken off.
        val player = { screen.segmentField<PropSegment>("propPlayer") as MediaPlayer? }
        idleUntil { player()?.isPlaying == true }
        // a music chosen pauses the prop's; the prop is taken off (the close item), then the music
        val cut = File(screen.activity.cacheDir, "cut.aac").apply { writeText("music") }
        // Choosing a music pauses the prop's sound.
        EventBusHelper.post(CutMusicEvent(Music().apply { this.id = 7 }, cut.path, true))
        // Position 0 is the close item, which takes the prop off.
        clickItem(grid, 0)
        screen.view(R.id.music_btn).performClick()
        // Item 1 of the music button's dialog cancels the chosen music.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_list).performItemClick(null, 1, 1)
        // Cancelling the music must not bring back the removed prop's sound; a missing player also
        // passes.
        assertFalse(player()?.isPlaying == true)
    }

    @Test
    fun aMusicPickedFromTheCameraShowsItsCoverAndPlaysWhileAPartRecords() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        // A count-down of 0 makes a tap on record start a part at once.
        SpUtils.putInt("key_camera_page_count_down", 0)
        val screen = CameraRecordTest.Screen(15)
        screen.view(R.id.music_btn).performClick()
        // The music button opens the chooser, flagged as coming from the camera.
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(MusicChooseActivity::class.java.name, chooser.component!!.className)
        assertTrue(chooser.getBooleanExtra("key_is_from_camera", false))

        // what the music screens post for a cut track
        val cut = File(screen.activity.cacheDir, "cut.aac").apply { writeText("music") }
        // A cut with a cover image makes the cover view visible.
        EventBusHelper.post(CutMusicEvent(Music().apply { id = 7; image = "cover.png" }, cut.path, true))
        layout()
        assertEquals(View.VISIBLE, screen.view(R.id.music_cover).visibility)
        val player = screen.segmentField<MusicSegment>("mediaPlayer") as MediaPlayer
        // The music stays idle until a part records.
        assertFalse(player.isPlaying)
        screen.view(R.id.record).performClick()
        // Waits until the recording part has started, and only then does the music play.
        screen.partStarts("part")
        assertTrue(player.isPlaying)
        // A second tap stops the part and pauses the music.
        screen.view(R.id.record).performClick()
        assertFalse(player.isPlaying)
    }

    @Test
    fun aMusicTheCameraOpensWithIsShownAndLoaded() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val cut = File.createTempFile("cut", ".aac").apply { writeText("music") }
        // The camera opens with a draft sound whose cut path becomes the music segment's path, so
        // the cover shows and a player is created.
        val screen = CameraRecordTest.Screen(15, VideoDraftSound().apply { music = Music().apply { id = 9 }; musicCutPath = cut.path })
        assertEquals(View.VISIBLE, screen.view(R.id.music_cover).visibility)
        assertEquals(cut.path, screen.segments.filterIsInstance<MusicSegment>().single().getMusicPath())
        assertTrue(screen.segmentField<MusicSegment>("mediaPlayer") != null)
    }
}
