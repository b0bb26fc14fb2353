/*
 * Fills the media store with two videos in different folders and opens the gallery with a 60 s
 * limit. It checks the folder list: an entry for all videos first, then one per folder. It picks
 * the first grid cell and follows the intent to the edit screen, checking that the newer video is
 * opened, that the limit is passed on, and that the edit screen makes a local import's draft.
 */
package com.weibo.xvideo.camera.module.crop

import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryPickTest {

    /** A video of the device, as the media store lists it once written into folder. */
    private fun addVideo(folder: String, name: String, modified: Long, duration: Long) {
        val values = ContentValues()
        values.put(MediaStore.Video.Media.RELATIVE_PATH, folder)
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified)
        values.put(MediaStore.Video.Media.DURATION, duration)
        values.put(MediaStore.Video.Media.WIDTH, 720)
        values.put(MediaStore.Video.Media.HEIGHT, 1280)
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    @Test
    fun aPickedLocalVideoOpensTheEditScreenAsALocalImportWithTheGallerysDuration() {
        val app = RuntimeEnvironment.getApplication()
        // old.mp4 is modified at 100 and new.mp4 at 200, so new.mp4 is the newer of the two.
        addVideo("DCIM/Camera/", "old.mp4", 100L, 9000L)
        addVideo("Movies/", "new.mp4", 200L, 70000L)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java,
                Intent(app, GalleryActivity::class.java).putExtra("key_duration", 60)).setup().get()
        // The first entry counts both videos, and each folder counts its one video.
        assertEquals(listOf(2, 1, 1), gallery.folders.map { it.count })
        // Folder names are the relative path's last segment with no slash, with the all-videos
        // entry dropped first.
        assertEquals(listOf("Camera", "Movies"), gallery.folders.drop(1).map { it.name })

        val grid = gallery.findViewById<RecyclerView>(R.id.video_grid)
        // The grid fills asynchronously, so this waits for a first cell.
        idleUntil { grid.childCount > 0 }
        // The first cell is the newer video, new.mp4 in Movies.
        grid.getChildAt(0).performClick()
        val open = shadowOf(gallery).nextStartedActivity
        val path = (open.getSerializableExtra(VideoEditActivity.KEY_VIDEO_INFO) as VideoInfo).videoPath!!
        assertTrue(path, path.contains("/Movies/new"))
        // The gallery's 60 s limit reaches the edit screen unchanged.
        assertEquals(60, open.getIntExtra(VideoEditActivity.KEY_DURATION, 0))
        // its draft is a local import's (source 3), not the camera's
        XbaseTestKit.pointAtApi()
        val edit = Robolectric.buildActivity(VideoEditActivity::class.java, open).setup().get()
        assertEquals(3, edit.data.createDraft().recordType)
    }
}
