/*
 * Writes small files under the API's files folder in category paths and loads each list through
 * ApiHolder.api. Each check shows how a path maps to fields: the file name to name, the folder to
 * prop type or music tag, "singer - title" to singers and name, and the encoded path to the
 * download URL.
 */
package com.weibo.xvideo.camera.manager

import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The camera's lists (filters, props, music search, tags and a tag's music) read from the API
 * stand-in's files folder through the camera Api.
 */
@RunWith(RobolectricTestRunner::class)
class CameraApiTest {

    /**
     * Subscribes on the IO scheduler and waits for the first item. Errors are not handled, so a
     * failing request never sets result.
     */
    private fun <T> load(request: Flowable<T>): T {
        var result: T? = null
        request.subscribeOn(Schedulers.io()).subscribe { result = it }
        idleUntil { result != null }
        return result!!
    }

    /**
     * Each file's content is its own path, and parent folders are created as needed.
     */
    private fun put(path: String) = File(XbaseTestKit.files, path).apply { parentFile.mkdirs(); writeBytes(path.toByteArray()) }

    @Test
    fun theListsLoadFromTheApi() {
        XbaseTestKit.pointAtApi()
        put("filters/Soft.zip")
        put("props/Cap.zip")
        put("props/2/Rain.zip")
        put("music/Ann - Morning Song.mp3")
        put("music/Rock/Bob - Loud.mp3")

        val filters = load(ApiHolder.api.getFilters()).data["filters"]!!
        assertEquals(XbaseTestKit.api.url() + "files/filters/Soft.zip", filters.first { it.name == "Soft" }.zipUrl)

        val props = load(ApiHolder.api.getProps()).data["props"]!!
        // Props directly under props/ are expected to be type 1, and those in a numbered subfolder
        // to take that number.
        assertEquals(1, props.first { it.zipUrl!!.endsWith("props/Cap.zip") }.type)
        assertEquals(2, props.first { it.zipUrl!!.endsWith("props/2/Rain.zip") }.type)

        // The search word matches the title part of the file name.
        val found = load(ApiHolder.api.searchMusic("morning", "0", 10)).data.musics
        assertEquals(listOf("Morning Song"), found.map { it.name })
        assertEquals(listOf("Ann"), found[0].singers)

        val tags = load(ApiHolder.api.getMusicTag(10)).data
        assertTrue(tags.musics.any { it.name == "Morning Song" })
        val rock = load(ApiHolder.api.getMusicByTag(tags.tags.first { it.name == "Rock" }.id, "0", 10)).data.musics
        assertEquals(listOf("Loud"), rock.map { it.name })
        // The space in the file name appears percent-encoded in the play URL.
        assertEquals(XbaseTestKit.api.url() + "files/music/Rock/Bob%20-%20Loud.mp3", rock[0].playUrl)
    }
}
