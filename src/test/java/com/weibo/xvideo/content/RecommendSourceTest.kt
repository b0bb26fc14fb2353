/*
 * Checks that CachedRecommendVideoSource, asked for its first page, puts the statuses cached under
 * "key_cache" ahead of the page it gets and shows them a single time. The test publishes two
 * statuses, caches the older one's lid, signs in a viewer and waits for the source's page callback
 * before reading videoList.
 */
package com.weibo.xvideo.content

import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.manager.video.CachedRecommendVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusListBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecommendSourceTest {

    @After
    fun close() = ContentTestKit.closeAll()

    /** The statuses kept from the last run go in front of the first page, once. */
    @Test
    fun theKeptStatusesLeadTheFirstPageOnce() {
        val kept = ContentTestKit.publish("9001", "Ann", "kept")
        val newest = ContentTestKit.publish("9001", "Ann", "newest")
        XbaseTestKit.signIn("9002")
        // Only the lid is set, and it names the older status, so the check below expects it in
        // front of the newer one.
        CacheManager.getInstance().put("key_cache", arrayListOf(Status().apply { lid = kept }))
        val owner = Robolectric.buildActivity(XbaseTestKit.TestActivity::class.java).setup().get()
        var pages = 0
        // Only the first callback counts pages; waitFor below blocks until it has run once.
        val source = CachedRecommendVideoSource(owner, VideoCallback<StatusListBase>({ _, _ -> pages++ }, { _, _ -> }))
        source.request(false)
        waitFor { pages == 1 }
        val shown = source.videoList.flatMap { it.statuses!! }.map { it.lid }
        assertEquals(listOf(kept, newest), shown.take(2))
        // Counted over all shown statuses, so a second copy anywhere further down also fails the
        // test.
        assertEquals(1, shown.count { it == kept })
    }
}
