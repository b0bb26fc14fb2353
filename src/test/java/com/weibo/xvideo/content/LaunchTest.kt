/*
 * Checks a first launch with nobody signed in: two statuses are published, and the main screen
 * opens on the home tab with page id 1001 and the newer status current, waited for with
 * XbaseTestKit.idleUntil.
 */
package com.weibo.xvideo.content

import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.module.main.MainActivity
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.video.VideoListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun close() = ContentTestKit.closeAll()

    @Test
    fun launcherOpensTheHomeFeedWithTheRecommendedVideos() {
        val first = ContentTestKit.publish("5001", "Ann", "first #sea#")
        val second = ContentTestKit.publish("5002", "Bob", "second")
        val main = ContentTestKit.launch().get() as MainActivity
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        assertTrue(home.isHomeTab)
        assertEquals("1001", home.homeTabPageID)
        XbaseTestKit.idleUntil { home.currentStatus != null }
        // second was published last, so it is the newest and leads.
        assertEquals(second, home.currentStatus!!.lid)
        println(first)
    }
}
