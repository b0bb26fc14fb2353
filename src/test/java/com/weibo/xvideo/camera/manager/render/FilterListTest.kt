/*
 * Checks the two filter lists, FiltersFactory's filters keyed by type and FilterManager's clip
 * entries keyed by id, against the built-in order, against a server list and through server filter
 * packages. FiltersFactory.updateFilterCache and FilterManager.setFilterResponses hold static
 * state, so clearServerList resets both after every test. A server filter loads a zip holding
 * shader.json, with the fragment shader under afsh and optional textures, either from the test
 * kit's API or from a local HttpServer. Its render keeps the pass-through shader until a later
 * onTextureAcceptable call finds the package, which is why the tests poll with the local
 * idleUntil.
 */
package com.weibo.xvideo.camera.manager.render

import android.graphics.Color
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.camera.data.response.FilterResponse
import com.weibo.xvideo.camera.manager.render.filters.Warm
import com.weibo.xvideo.camera.manager.render.filters.WeiboBW
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FilterListTest {

    /**
     * The built-in ids in their expected order; with no server list set, both lists must give
     * exactly this sequence.
     */
    private val builtIn = listOf(0, 3, 14, 17, 18, 19, 20, 2, 21, 22, 23, 24, 25, 4, 5, 6, 8, 15, 16, 9, 11,
            12, 13, 7, 10, 1, 26, 27, 28, 29, 201, 202, 203, 131, 204, 205, 112, 107, 102, 106, 189)

    /**
     * A server entry with a fixed name and colour; with no url it points at no package.
     */
    private fun response(id: Int, url: String? = null) = FilterResponse().apply {
        this.id = id
        name = "server $id"
        color = "#336699"
        zipUrl = url
    }

    @After
    fun clearServerList() {
        // Null clears both server lists, so the next test starts from the built-in order.
        FiltersFactory.updateFilterCache(null)
        FilterManager.setFilterResponses(null)
    }

    @Test
    fun listsTheFiltersAndPicksOneWithItsLevel() {
        val filters = FiltersFactory.getFilters()
        assertEquals(builtIn, filters.map { it.type })
        // Index 0 is the fixed first entry that server lists are placed after.
        assertEquals("原视频", filters[0].name)
        // the other list (MediaClip entries) is the same filters by id
        val clips = FilterManager.filters
        assertEquals(builtIn, clips.map { it.id })
        assertEquals(filters.map { it.name }, clips.map { it.name })
        // FiltersFactory's index field and FilterManager's color field carry the same value for
        // each filter.
        assertEquals(filters.map { it.index }, clips.map { it.color })

        // pick one, set its level; a copy (as for a timed effect) keeps filter and level
        val picked = filters[builtIn.indexOf(8)].render as LookupRender
        picked.adjust(0.4f)
        // copyRender builds a new LookupRender that keeps the resource and the 0.4 level.
        val copy = FiltersFactory.copyRender(picked) as LookupRender
        assertNotEquals(picked, copy)
        assertEquals(picked.resourceId, copy.resourceId)
        assertEquals(0.4f, copy.progress)
        val clip = clips[builtIn.indexOf(131)].renderer!!
        (clip as IAdjustable).adjust(0.7f)
        // FilterManager.copyFilter does the same for clip renderers: same class, and the level
        // stays 0.7.
        val clipCopy = FilterManager.copyFilter(clip)!!
        assertSame(clip.javaClass, clipCopy.javaClass)
        assertEquals(0.7f, (clipCopy as IAdjustable).progress)

        // while swiping, the switch copies the render that covers most of the frame
        val switch = SwitchRender()
        val next = filters[1].render
        switch.setRenders(picked, next)
        // At a progress of 0.3 the copy must take next's class, not picked's.
        switch.adjust(0.3f)
        assertSame(next!!.javaClass, FiltersFactory.copyRender(switch)!!.javaClass)
        // setRenders returns the renders it drops: swapping in (next, filters[2]) keeps next and
        // drops only picked.
        assertEquals(listOf(picked), switch.setRenders(next, filters[2].render))
    }

    @Test
    fun serverListKeepsItsOrderAfterOriginalAndWrapsUnknownIds() {
        // The server list is ids 3, 300 and 12, in that order.
        FiltersFactory.updateFilterCache(arrayListOf(response(3), response(300), response(12)))
        val filters = FiltersFactory.getFilters()
        // Server order follows index 0, and built-in ids the server does not list drop out.
        assertEquals(listOf(0, 3, 300, 12), filters.map { it.type })
        // Id 300 is not built in, so it is wrapped as a ServerFilter with the server's name and
        // its parsed colour in index.
        val server = filters[2] as FiltersFactory.ServerFilter
        assertEquals("server 300", server.name)
        assertEquals(Color.parseColor("#336699"), server.index)
        assertTrue(server.render is FiltersFactory.ServerRender)
        // a built-in id keeps the built-in filter; ids neither built in nor listed give none
        assertEquals("时尚", filters[1].name)
        // createFilter gives null for an id that is neither built in nor listed. Ids 211 and 212
        // are absent from builtIn yet still give built-in classes.
        assertNull(FiltersFactory.createFilter(999))
        assertTrue(FiltersFactory.createFilter(211) is WeiboBW)
        assertTrue(FiltersFactory.createFilter(212) is Warm)
        @Suppress("UNCHECKED_CAST")
        val cached = CacheManager.getInstance().get("cache_filters_key") as List<FilterResponse>
        assertEquals(listOf(3, 300, 12), cached.map { it.id })

        // FilterManager's list is set on its own and follows only its own responses.
        FilterManager.setFilterResponses(arrayListOf(response(300), response(5)))
        assertEquals(listOf(0, 300, 5), FilterManager.filters.map { it.id })
        assertTrue(FilterManager.filters[1] is FilterManager.ResponseFilter)
    }

    @Test
    fun aServerFilterWithNoColourIsStillListed() {
        // An empty colour string must not drop the filter from either list.
        val list = arrayListOf(response(300).apply { color = "" })
        FiltersFactory.updateFilterCache(list)
        FilterManager.setFilterResponses(list)
        assertEquals(listOf(0, 300), FiltersFactory.getFilters().map { it.type })
        assertEquals(listOf(0, 300), FilterManager.filters.map { it.id })
    }

    /**
     * Runs the main looper's pending work every 5 ms until done() holds, for up to 10 s, then
     * asserts so that a timeout fails the test.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /**
     * Builds the package in memory: shader.json first, then each texture name with four zero
     * bytes, because only the entry's presence is checked.
     */
    private fun zip(json: String, vararg textures: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("shader.json"))
            it.write(json.toByteArray())
            textures.forEach { name ->
                it.putNextEntry(ZipEntry(name))
                it.write(ByteArray(4))
            }
        }
    }.toByteArray()

    /**
     * A minimal fragment shader; when a filter's fragmentShader equals it, the package has been
     * loaded.
     */
    private val shader = "precision mediump float; void main() { gl_FragColor = vec4(1.0); }"

    @Test
    fun serverFiltersListThroughTheApiAndLoadTheirPackage() {
        // The test kit's API lists the files placed under XbaseTestKit.files, here as server
        // filters.
        XbaseTestKit.pointAtApi()
        // a package without textures
        File(XbaseTestKit.files, "filters/Glow.zip").apply { parentFile.mkdirs() }
                .writeBytes(zip("""{"afsh": "$shader"}"""))
        FilterRepository.loadFilters()
        idleUntil { FilterManager.filters.any { it.name == "Glow" } }
        val clip = FilterManager.filters.first { it.name == "Glow" } as FilterManager.ResponseFilter
        val filter = clip.renderer as FilterManager.ShaderFilter
        // With the unpacked directory removed, the shader can only come from the package again.
        File(filter.mFilterResponse.cacheUnzipDirPath).deleteRecursively()
        val producer = FilterRender()
        // Each onTextureAcceptable call stands for a frame, and a frame is what starts the
        // loading, so it is repeated inside the poll.
        idleUntil {
            filter.onTextureAcceptable(0, producer)
            filter.fragmentShader == shader
        }
    }

    @Test
    fun downloadedFilterLoadsItsShaderAndIsRetriedAfterAFailedDownload() {
        val zip = zip("""{"afsh": "$shader", "textures": ["t.png"]}""", "t.png")
        var online = false
        var requests = 0
        // Port 0 takes any free port; the handler counts requests and answers 404 until online is
        // set.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/filters/301.zip") { exchange ->
            requests++
            if (online) {
                exchange.sendResponseHeaders(200, zip.size.toLong())
                exchange.responseBody.use { it.write(zip) }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        try {
            val response = response(301, "http://127.0.0.1:${server.address.port}/filters/301.zip")
            // Removing the cached zip and its unpacked files forces a download.
            File(response.cachePath).delete()
            File(response.cacheUnzipDirPath).deleteRecursively()
            FiltersFactory.updateFilterCache(arrayListOf(response))
            // Creating the filter builds a ServerRender, whose download is the first request.
            val render = FiltersFactory.createFilter(301)!!.render as FiltersFactory.ServerRender
            // the first download fails: the render passes the picture through
            idleUntil { requests == 1 }
            // After the failed download the render keeps the default pass-through shader.
            assertEquals(GLRender.DEFAULT_FRAGMENT_SHADER, render.fragmentShader)

            // a later frame tries again
            online = true
            val producer = FilterRender()
            idleUntil {
                // A frame after the failure starts a new download, which now succeeds.
                render.onTextureAcceptable(0, producer)
                render.fragmentShader == shader
            }
            // Exactly two requests: one failed and one successful, with no more once the package
            // is there.
            assertEquals(2, requests)
            assertTrue(File(response.cacheUnzipDirPath, "t.png").exists())

            // a copy loads from the cache without the network
            val copy = FiltersFactory.copyRender(render) as FiltersFactory.ServerRender
            assertEquals(shader, copy.fragmentShader)

        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
