/*
 * Tests the network layer under Robolectric. It parses success and failure envelopes with the
 * shared Gson, checks that ioToMainTransformer runs work off the main thread and delivers on it,
 * and downloads from a local HttpServer. The download part covers a served file reaching the cache
 * with progress, and a missing path ending in failure with no cache. `idleUntil` pumps the main
 * looper because the results arrive there.
 */
package com.weibo.cd.base.network

import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.Downloader
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.request.DataResponse
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.json.JsonUtil
import io.reactivex.Flowable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * Unlike a plain wait, this helper asserts at the end, so a timeout fails the test.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    @Test
    fun envelopesAndSchedulers() {
        val type = object : TypeToken<DataResponse<Map<String, String>>>() {}.type
        // A code of 0 counts as success, and `data` can be read by key.
        val ok: DataResponse<Map<String, String>> = JsonUtil.GSON.fromJson("""{"code":0,"msg":"ok","data":{"screen_name":"a"}}""", type)
        assertTrue(ok.isSuccess)
        assertEquals("a", ok.data["screen_name"])
        // A non-zero code with no data is not a success, and `msg` is still kept.
        val failed: DataResponse<Map<String, String>> = JsonUtil.GSON.fromJson("""{"code":9,"msg":"login first"}""", type)
        assertFalse(failed.isSuccess)
        assertEquals("login first", failed.msg)

        val main = Thread.currentThread()
        var worker: Thread? = null
        var deliveredOn: Thread? = null
        Flowable.fromCallable { worker = Thread.currentThread(); 1 }
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe { deliveredOn = Thread.currentThread() }
        // Delivery is posted to the main looper, so it has to be idled before it happens.
        idleUntil { deliveredOn != null }
        assertNotEquals(main, worker)
        assertEquals(main, deliveredOn)
    }

    @Test
    fun downloadReportsProgressAndLandsInTheCache() {
        // The 64 KiB of data repeat a 256-byte pattern, so the byte comparison also catches bytes
        // written out of order.
        val body = ByteArray(64 * 1024) { it.toByte() }
        // Port 0 lets the system pick a free port, which is read back later through
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only /video.mp4 is served, so the request for missing.mp4 gets HttpServer's default 404.
        server.createContext("/video.mp4") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val dir = RuntimeEnvironment.getApplication().cacheDir
            // Each target downloads to `name.tmp`, saving renames that file to `name`, and
            // haveCache checks the final path.
            fun target(name: String) = object : IDownloadable {
                val cache = File(dir, name).path
                override fun getDownloadUrl() = "http://127.0.0.1:${server.address.port}/$name"
                override fun getTmpPath() = "$cache.tmp"
                override fun saveTmp2Cache() = FileUtils.renameFile(tmpPath, cache)
                override fun haveCache() = FileUtils.pathExists(cache)
            }
            val video = target("video.mp4")
            val progress = mutableListOf<Int>()
            var status = 0
            val job = Downloader(RuntimeEnvironment.getApplication()).download(video) { _, s -> status = s }
            // The progress listener is added after download returns, and the non-null assertion
            // assumes a job is returned when no cache exists yet.
            job!!.task.setProgressListener { _, percent -> progress += percent }
            // A status of 0 means still running, and the callback replaces it with finished or
            // failed.
            idleUntil { status != 0 }
            assertEquals(DownObjectJob.STATUS_FINISHED, status)
            assertEquals(100, progress.last())
            assertArrayEquals(body, File(video.cache).readBytes())
            // A successful save renames the tmp file, so it no longer exists.
            assertFalse(File(video.tmpPath).exists())

            val missing = target("missing.mp4")
            // The status is reset so that the wait below sees only the new download's result.
            status = 0
            Downloader(RuntimeEnvironment.getApplication()).download(missing) { _, s -> status = s }
            idleUntil { status != 0 }
            assertEquals(DownObjectJob.STATUS_FAILED, status)
            // A failed download leaves no cache file behind.
            assertFalse(missing.haveCache())
        } finally {
            // stop(0) shuts the server down without a grace period, even when an assert has
            // failed.
            server.stop(0)
        }
    }
}
