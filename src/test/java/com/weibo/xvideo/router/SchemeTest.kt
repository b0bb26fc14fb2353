/*
 * Checks that xvideo links lead to the right routes. setUp swaps CameraService's service for
 * Camera and saves the old service for tearDown. It also calls LostRoutes.record, so the routes
 * asked for can be read back as strings: the path, then the extras as key=value pairs, as in
 * /content/user key_uid=42. open clears that record, requires handleScheme to accept the link and
 * waits for the route to arrive.
 */
package com.weibo.xvideo.router

import android.os.Looper
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.api.ICameraService
import com.weibo.xvideo.base.router.UriRouter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchemeTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A stand-in camera service, as far as links ask it. */
    class Camera(private val inCamera: Boolean) : ICameraService {
        override fun init(context: android.content.Context?) {}
        override fun renderVideo(watermark: Boolean, onSuccess: (String) -> Unit, onFailed: (String) -> Unit) {}
        override fun extractCover(path: String) = ""
        // inCameraPage is the one answer that varies. The notice link consults it.
        override fun inCameraPage() = inCamera
        override fun extractAudio(videoPath: String, output: String) = false
        override fun getAudioDuration(audioPath: String) = 0L
        // processVideo reports failure at once. The other members return fixed values.
        override fun processVideo(isFromCamera: Boolean, onSuccess: (String) -> Unit, onFailed: () -> Unit) = onFailed()
        override fun getVideoDraft(): com.weibo.xvideo.base.module.draft.VideoDraft? = null
    }

    /**
     * Holds the service found before setUp. tearDown restores it, so later tests see the original.
     */
    private var camera: ICameraService? = null

    @Before
    fun setUp() {
        camera = CameraService.instance.service
        CameraService.instance.service = Camera(false)
        LostRoutes.record()
    }

    @After
    fun tearDown() {
        CameraService.instance.service = camera
    }

    private fun open(link: String): List<String> {
        LostRoutes.asked.clear()
        // The link doubles as the assertion message, so a refused link is named in the failure.
        assertTrue(link, Scheme.handleScheme(link, app))
        return asked()
    }

    private fun asked(): List<String> {
        // a found route goes through the interceptors on ARouter's own thread first
        val deadline = System.currentTimeMillis() + 1000
        while (LostRoutes.asked.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Returns as soon as the record holds at least one route.
        return LostRoutes.paths()
    }

    @Test
    fun eachLinkAsksForItsScreensRoute() {
        assertEquals(listOf("/content/user key_uid=42"), open("xvideo://profile?uid=42"))
        assertEquals(listOf("/content/video key_is_push=false key_lid=7"), open("xvideo://status?lid=7"))
        // With push=1, a status link goes to the main screen on tab 0 instead of the video page.
        assertEquals(listOf("/content/main key_lid=7 key_tab_index=0"), open("xvideo://status?lid=7&push=1"))
        // The address parameter is URL-decoded before it becomes key_url.
        assertEquals(listOf("/content/web key_title=Help key_url=https://example.org/a"),
                open("xvideo://h5?address=https%3A%2F%2Fexample.org%2Fa&title=Help"))
        assertEquals(listOf("/content/main key_tab_index=3"), open("xvideo://notice"))
        assertEquals(listOf("/content/topic key_tid=t9"), open("xvideo://topic?tid=t9"))
        assertEquals(listOf("/app/splash"), open("xvideo://startapp"))
        assertEquals(listOf("/content/challenge key_cid=c3"), open("xvideo://challenge?cha_id=c3"))
    }

    @Test
    fun linksThatOpenNothing() {
        // the notice tab is not opened over the camera
        CameraService.instance.service = Camera(true)
        // With Camera(true), the notice link is still accepted but asks for no route.
        assertEquals(emptyList<String>(), open("xvideo://notice"))
        // without its id a link is not handled; other schemes and hosts neither
        for (link in listOf("xvideo://profile", "xvideo://status?lid=", "xvideo://unknown", "https://example.org/")) {
            assertFalse(link, Scheme.handleScheme(link, app))
        }
        // The refused links ask for no route either. The record was last cleared when the notice
        // link was opened.
        assertEquals(emptyList<String>(), LostRoutes.paths())
    }

    @Test
    fun uriRouterHandsOnToScheme() {
        LostRoutes.asked.clear()
        // UriRouter.route passes the link on, and the topic route is recorded just as for a direct
        // scheme link.
        assertTrue(UriRouter.route("xvideo://topic?tid=t1", app))
        assertEquals(listOf("/content/topic key_tid=t1"), asked())
        // A null link is refused.
        assertFalse(UriRouter.route(null, app))
    }
}
