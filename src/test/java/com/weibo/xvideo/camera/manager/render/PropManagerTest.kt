/*
 * Tests PropManager against a local API whose files live under XbaseTestKit.files. The test
 * fetches the prop list, which must leave out type 3 and is also stored in propList. download()
 * then starts each prop download and waits for a terminal event. A zip whose bytes no longer match
 * its listed MD5 fails and is not kept. A good zip is unzipped with its password and read as an
 * Effect, and is then kept so the next use skips the download. A zip whose entry would land
 * outside the props folder fails to unzip and is not cached.
 */
package com.weibo.xvideo.camera.manager.render

import com.weibo.cd.base.util.Md5Utils
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.manager.render.effect.Effect
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Props: the list from the API (types 1 and 2 kept), then each download checked against its MD5,
 * unzipped with its password and read as an effect.
 */
@RunWith(RobolectricTestRunner::class)
class PropManagerTest {

    /**
     * Records the order of callbacks. Repeated progress calls are collapsed into one entry, so how
     * many progress updates arrive does not affect the checks.
     */
    private class Events : PropManager.IPropDownUnzipListener {
        val seen = ArrayList<String>()
        var effect: Effect? = null
        override fun downProcess(prop: MaterialPack, progress: Int) {
            if (seen.lastOrNull() != "progress") seen.add("progress")
        }
        override fun downFinish(prop: MaterialPack) { seen.add("finish") }
        override fun downFailed(prop: MaterialPack) { seen.add("failed") }
        override fun unZipSuccess(prop: MaterialPack, effect: Effect) { seen.add("unzipped"); this.effect = effect }
        override fun unZipFailed(prop: MaterialPack) { seen.add("unzip failed") }
    }

    /**
     * Returns the served file at path, creating its parent folders first.
     */
    private fun served(path: String) = File(XbaseTestKit.files, path).apply { parentFile.mkdirs() }

    /** The id the API gives the file at path. */
    private fun idOf(path: String): Long = XbaseTestKit.call("prop/list")["data"].asJsonObject["props"].asJsonArray
            .map { it.asJsonObject }.first { it["zip_url"].asString.endsWith(path) }["id"].asLong

    /**
     * Deletes the file first so ZipFile builds a new archive instead of adding to the text already
     * there. The entry is encrypted with standard zip encryption only when a password is given.
     */
    private fun zip(file: File, entry: String, text: String, password: String?) {
        file.delete()
        ZipFile(file).addStream(text.byteInputStream(), ZipParameters().apply {
            compressionMethod = Zip4jConstants.COMP_DEFLATE
            fileNameInZip = entry
            setSourceExternalStream(true)
            if (password != null) {
                setEncryptFiles(true)
                encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
                setPassword(password)
            }
        })
    }

    /**
     * Waits for a terminal event. finish does not count, since an unzip follows it. After that,
     * the prop must no longer be marked as downloading.
     */
    private fun download(prop: MaterialPack): Events {
        val events = Events()
        PropManager.downloadProp(prop, events)
        idleUntil { events.seen.lastOrNull().let { it == "unzipped" || it == "failed" || it == "unzip failed" } }
        assertFalse(PropManager.isDownloading(prop))
        return events
    }

    @Test
    fun propsDownloadCheckedUnzipAndRead() {
        // API calls go to the local test server for the rest of the test.
        XbaseTestKit.pointAtApi()
        // Each served file first holds its own name as text. Hat and Slip are then replaced by
        // real zips, and Torn is changed after listing.
        for (name in listOf("props/Hat.zip", "props/Torn.zip", "props/Slip.zip", "props/3/Odd.zip")) served(name).writeText(name)
        val hat = idOf("props/Hat.zip")
        // The entry sits under a folder named by the prop id, and the password is the MD5 of
        // "wbcamera_" followed by that id.
        zip(served("props/Hat.zip"), "$hat/config.json", """{"count":2,"filter":[{"type":1,"strength":40}]}""",
                Md5Utils.md5("wbcamera_$hat"))
        // The ../ entry has no password and resolves outside the extraction folder.
        zip(served("props/Slip.zip"), "../outside.json", "{}", null)

        var listed: List<MaterialPack>? = null
        // onErrorResponse rethrows, so a failed list request fails the test.
        PropManager.fetchPropList(object : PropManager.IPropListDownListener {
            override fun onResponse(stickers: ArrayList<MaterialPack>) { listed = ArrayList(stickers) }
            override fun onErrorResponse(error: Exception) = throw error
        })
        idleUntil { listed != null }
        // The listener receives the same list that is stored in propList.
        assertEquals(listed, PropManager.propList)
        assertFalse(listed!!.any { it.type == 3 })
        fun prop(path: String) = listed!!.first { it.zipUrl!!.endsWith(path) }

        // a file changed after listing fails the MD5 check and is not kept
        served("props/Torn.zip").writeText("changed")
        assertEquals(listOf("progress", "failed"), download(prop("props/Torn.zip")).seen)
        val torn = prop("props/Torn.zip").id
        // Directory 23 is where downloaded zips are kept, named by prop id.
        assertFalse(File(Storage.getDirectory(23), "$torn.zip").exists())

        val events = download(prop("props/Hat.zip"))
        assertEquals(listOf("progress", "finish", "unzipped"), events.seen)
        assertEquals(2, events.effect!!.count)
        // Both values come from the config.json inside the encrypted entry.
        assertEquals(40, events.effect!!.filter!![0].strength)
        // the kept zip serves the next use without the network
        assertEquals(listOf("finish", "unzipped"), download(prop("props/Hat.zip")).seen)

        // an entry that would land outside the props folder: nothing is extracted, the zip goes
        val slip = prop("props/Slip.zip")
        assertEquals(listOf("progress", "finish", "unzip failed"), download(slip).seen)
        // Checks the parent of the props directory, where ../outside.json would have been written.
        assertFalse(File(File(Storage.getDirectory(23)).parentFile, "outside.json").exists())
        // The rejected zip is deleted, while Hat's remains cached.
        assertFalse(slip.isZipCached)
        assertTrue(prop("props/Hat.zip").isZipCached)
    }
}
