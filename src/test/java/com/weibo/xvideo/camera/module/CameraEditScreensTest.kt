/*
 * Opens the camera module's other screens on Robolectric and checks the edit screen's music, draft
 * saving and back behaviour. Before each test the API is pointed at the test kit's host, and
 * editScreen builds a VideoEditActivity for a given video path. Music arrives as CutMusicEvent
 * posts on EventBus; the assertions right after each post show the screens have handled it by the
 * time post returns. Drafts are cleared and read through VideoDraftManager on worker threads, and
 * the test waits for each result with get().
 */
package com.weibo.xvideo.camera.module

import android.content.Intent
import android.os.Looper
import android.view.View
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.model.MusicTag
import com.weibo.xvideo.camera.module.crop.GalleryActivity
import com.weibo.xvideo.camera.module.crop.GalleryFolder
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.module.effect.VideoEffectActivity
import com.weibo.xvideo.camera.module.music.MusicChooseActivity
import com.weibo.xvideo.camera.module.music.MusicListActivity
import com.weibo.xvideo.camera.module.music.MusicPlayActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CameraEditScreensTest {

    /**
     * A getter, so each use returns the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The music chooser loads its tags through the camera Api, which keeps the first host it gets. */
    @Before
    fun pointAtApi() = XbaseTestKit.pointAtApi()

    /**
     * Returns the activity after setup, which has already been created, started and resumed.
     */
    private fun editScreen(path: String): VideoEditActivity {
        val intent = Intent(app, VideoEditActivity::class.java)
                .putExtra(VideoEditActivity.KEY_VIDEO_INFO, VideoInfo().apply { videoPath = path })
        return Robolectric.buildActivity(VideoEditActivity::class.java, intent).setup().get()
    }

    @Test
    fun theOtherScreensOpen() {
        val tag = MusicTag("7", "pop", "", "")
        val music = Music().apply { id = 3; name = "song"; duration = 40 }
        Robolectric.buildActivity(MusicChooseActivity::class.java).setup()
        // The list screen's title comes from the tag passed in the intent, here "pop".
        assertEquals("pop", Robolectric.buildActivity(MusicListActivity::class.java,
                Intent(app, MusicListActivity::class.java).putExtra("key_tag", tag)).setup().get()
                .findViewById<android.widget.TextView>(R.id.title).text.toString())
        Robolectric.buildActivity(MusicPlayActivity::class.java,
                Intent(app, MusicPlayActivity::class.java).putExtra("key_music", music)).setup()
        val effect = Robolectric.buildActivity(VideoEffectActivity::class.java).setup().get()
        // Tapping done on the effect screen finishes it.
        effect.findViewById<View>(R.id.done).performClick()
        assertTrue(effect.isFinishing)
    }

    @Test
    fun galleryListsNoVideosAndNamesFoldersByTheirLastPart() {
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // With no videos on the device, the gallery still shows one folder and no items.
        assertEquals(1, gallery.folders.size)
        assertEquals(0, gallery.videoAdapter.dataSize)
        // A folder's name is the last segment of its path.
        assertEquals("Camera", GalleryFolder().apply { path = "/storage/DCIM/Camera" }.name)
    }

    @Test
    fun musicChosenInTheListReplacesTheEditMusicAndClosesTheChooser() {
        val edit = editScreen("/v/a.mp4")
        val chooser = Robolectric.buildActivity(MusicChooseActivity::class.java).setup().get()
        val music = Music().apply { id = 5; name = "tune"; url = "http://127.0.0.1/5.mp3" }
        // The last argument false marks a cut that is not for the camera, so the edit screen takes
        // the path and the music, and the chooser finishes.
        EventBus.getDefault().post(CutMusicEvent(music, "/m/5.aac", false))
        assertEquals("/m/5.aac", edit.data.musicPath)
        assertEquals("tune", edit.data.music!!.name)
        assertTrue(chooser.isFinishing)
        // a cut made for the camera leaves the edit music alone
        EventBus.getDefault().post(CutMusicEvent(Music().apply { id = 6 }, "/m/6.aac", true))
        assertEquals("/m/5.aac", edit.data.musicPath)
    }

    @Test
    fun saveDraftKeepsTheEditWithItsOwnCopyOfTheClip() {
        // Runs on a worker thread, as the query below does, and get() waits until clearing is
        // done.
        Executors.newSingleThreadExecutor().submit(Callable { VideoDraftManager.clearAll() }).get()
        // A real file with known content, so the draft's copy can be compared with it.
        val clip = File.createTempFile("clip", ".mp4").apply { writeText("frames") }
        val edit = editScreen(clip.path)
        edit.data.content = "hello"
        edit.findViewById<View>(R.id.save_draft).performClick()
        var drafts = emptyList<com.weibo.xvideo.base.module.draft.VideoDraft>()
        // Up to 100 rounds of running the main looper and querying, 20 ms apart, until the saved
        // draft appears.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            drafts = Executors.newSingleThreadExecutor().submit(Callable { VideoDraftManager.queryPage(0, 10) }).get()
            if (drafts.isNotEmpty()) break
            Thread.sleep(20)
        }
        val draft = drafts.single()
        assertEquals("hello", draft.message)
        // The draft points at a different file with the same content, so it owns its own copy of
        // the clip.
        assertTrue(draft.videoPath != clip.path)
        assertEquals("frames", File(draft.videoPath).readText())
    }

    @Test
    fun backWithoutChangesLeavesTheEditScreen() {
        val edit = editScreen("/v/b.mp4")
        assertNull(edit.data.music)
        // Back on an edit with no music and no changes finishes the screen.
        edit.onBackPressed()
        assertTrue(edit.isFinishing)
    }
}
