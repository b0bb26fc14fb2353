/*
 * Runs publishing end to end against the test API server. One test calls VideoPublisher with a
 * cover frame from Robolectric's media retriever and watches UploadEvent states on the event bus.
 * The other puts CameraServiceDouble into CameraService, runs PublishManager and records status
 * and progress pairs. Both sign in first, wait with idleUntil while the main looper runs, and
 * confirm the post by reading the user's timeline back through call. The subscriber, the listener
 * and the camera service are shared objects, so each test removes or restores them at its end.
 */
package com.weibo.xvideo.base

import android.graphics.Bitmap
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.api.ICameraService
import com.weibo.xvideo.base.XbaseTestKit.call
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.publish.PublishDraftHolder
import com.weibo.xvideo.base.module.publish.PublishEvent
import com.weibo.xvideo.base.module.publish.PublishManager
import com.weibo.xvideo.base.module.publish.UploadEvent
import com.weibo.xvideo.base.module.publish.VideoPublisher
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PublishTest {

    /** A video of two upload chunks (the stand-in asks for 512 KB ones). */
    private fun video(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // Writes 700 KB of bytes seeded by the name's hash, so the same name always gives the same
        // file. That makes one 512 KB chunk and a 188 KB rest.
        writeBytes(Random(name.hashCode()).nextBytes(700 * 1024))
    }

    /**
     * Reads the signed-in user's timeline from the API server, as another device would, to find
     * what was published.
     */
    private fun myStatuses() = call("status/timeline/user").getAsJsonObject("data")

    /**
     * Event bus subscriber that collects each UploadEvent state in the order it arrives.
     */
    class Events {
        val states = mutableListOf<Int>()

        @Subscribe
        fun onEvent(event: UploadEvent) {
            states += event.state
        }
    }

    @Test
    fun publishUploadsCoverAndVideoInChunksThenThePost() {
        XbaseTestKit.signIn("9001")
        val path = video("publish.mp4").path
        // the cover frame (Robolectric's retriever answers getFrameAtTime() with its frame at 1)
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Registering before publish keeps the started event from being missed.
        val events = Events().also { EventBusUtils.register(it) }
        val activity = Robolectric.buildActivity(XbaseTestKit.TestActivity::class.java).setup().get()

        // The video path goes in the event's tag, not in its constructor arguments.
        VideoPublisher.publish(PublishEvent("#summer# by the sea", false, null, null).apply { tag = path }, activity)
        // Waits for two states, and the next line then requires exactly started followed by
        // succeeded.
        idleUntil { events.states.size >= 2 }

        assertEquals(listOf(UploadEvent.started, UploadEvent.succeeded), events.states)
        assertEquals(100f, PublishDraftHolder.ratio)
        val status = myStatuses()
        assertTrue(status.toString(), status.toString().contains("#summer# by the sea"))
        EventBusUtils.unregister(events)
    }

    /** A stand-in camera service: renders by copying, covers with a small image. */
    class CameraServiceDouble : ICameraService {
        override fun init(context: android.content.Context?) {}

        /**
         * Renders by copying the draft's video beside it as rendered.mp4 and reports success at
         * once. It reads PublishManager.draft, so it only works after startPublish has set that
         * draft.
         */
        override fun renderVideo(watermark: Boolean, onSuccess: (String) -> Unit, onFailed: (String) -> Unit) {
            val source = File(PublishManager.draft!!.videoPath!!)
            onSuccess(File(source.parent, "rendered.mp4").also { source.copyTo(it, true) }.path)
        }

        /**
         * Writes an 8x8 PNG named cover.png next to the given video and returns its path.
         */
        override fun extractCover(path: String) = File(File(path).parent, "cover.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path

        /**
         * The rest answer with fixed values, and processVideo always takes its failure path.
         */
        override fun extractAudio(videoPath: String, output: String) = false
        override fun getAudioDuration(audioPath: String) = 0L
        override fun inCameraPage() = false
        override fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit) = onFailed()
        override fun getVideoDraft(): VideoDraft? = null
    }

    @Test
    fun publishManagerRendersUploadsAndPublishesWithProgress() {
        XbaseTestKit.signIn("9002")
        // the double stands in for the app's service (/camera/service) during this test only
        val camera = CameraService.instance.service
        CameraService.instance.service = CameraServiceDouble()
        val updates = mutableListOf<Pair<Int, Int>>()
        val listener: (Int, Int, String) -> Unit = { status, progress, _ -> updates += status to progress }
        PublishManager.addListener(listener)
        // Resetting before the start clears whatever an earlier publish left in the manager.
        PublishManager.reset()

        val draft = VideoDraft().apply { videoPath = video("draft.mp4").path; message = "new path" }
        assertTrue(PublishManager.startPublish(draft))
        // Waits until a status of 100 is heard, which ends the recorded sequence.
        idleUntil { updates.lastOrNull()?.first == 100 }

        // listeners hear the latest status of each 200 ms, so which steps show depends on timing
        assertEquals(100 to 100, updates.last())
        // Progress never drops between neighbouring updates, whichever steps the 200 ms sampling
        // happened to catch.
        assertTrue(updates.zipWithNext().all { (a, b) -> b.second >= a.second })
        assertTrue(myStatuses().toString().contains("new path"))
        PublishManager.removeListener(listener)
        // Listener removal, reset and service restore leave the shared manager as it was before
        // the test.
        PublishManager.reset()
        CameraService.instance.service = camera
    }
}
