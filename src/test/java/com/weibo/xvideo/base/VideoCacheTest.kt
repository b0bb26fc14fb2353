package com.weibo.xvideo.base

import android.net.Uri
import com.weibo.xvideo.base.manager.VideoCacheManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoCacheTest {

    @Test
    fun aVideoPlaysThroughTheProxyAndThenFromTheCache() {
        val bytes = Random(7).nextBytes(300 * 1024)
        File(XbaseTestKit.files, "clip.mp4").writeBytes(bytes)
        // The sign query changes below while the path stays the same.
        val source = XbaseTestKit.api.url() + "files/clip.mp4?sign=abc"
        assertFalse(VideoCacheManager.isCached(source))

        val proxied = VideoCacheManager.getProxyUrl(source)
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:"))
        // The first read goes through the local proxy and must return the bytes unchanged.
        assertArrayEquals(bytes, URL(proxied).readBytes())

        // the query is not part of the cache name, so a newly signed URL plays from the file
        val again = "${XbaseTestKit.api.url()}files/clip.mp4?sign=def"
        // the proxy finishes the cache file just after the last byte is sent
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s in 10 ms steps.
        while (!VideoCacheManager.isCached(again) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        assertTrue(VideoCacheManager.isCached(again))
        // Once cached, the proxy URL is a file URI to the cache file, so playback no longer needs
        // the server.
        assertEquals(Uri.fromFile(File(VideoCacheManager.getCachePath(again))).toString(), VideoCacheManager.getProxyUrl(again))
        assertArrayEquals(bytes, File(VideoCacheManager.getCachePath(again)).readBytes())
    }
}
