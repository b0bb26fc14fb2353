/*
 * Checks the splash ad flow over two launches of SplashActivity. The first launch finds no cached
 * ad, goes straight to MainActivity and leaves the ad cached. The second launch shows the ad
 * image, and a tap opens a web page. Files under XbaseTestKit.files supply the ad image and its
 * description line. close deletes them and clears AdManager's cache after each test, so later
 * tests start without an ad.
 */
package com.weibo.ido

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.XbaseTestKit.idleUntil
import com.weibo.xvideo.base.manager.AdManager
import com.weibo.xvideo.content.module.WebViewActivity
import com.weibo.xvideo.content.module.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private val ad = File(XbaseTestKit.files, "ads/sale.png")

    @After
    fun close() {
        ad.delete()
        File(XbaseTestKit.files, "ads/sale.txt").delete()
        AdManager.clearCache()
    }

    @Test
    fun aServedAdIsShownAtTheNextStartAndATapOpensItsTargetOverTheMainScreen() {
        XbaseTestKit.pointAtApi()
        ad.parentFile!!.mkdirs()
        ad.outputStream().use { Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF8800.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The description line holds the ad type and then the target URL; the final check expects
        // that URL in the started activity's key_url extra.
        File(XbaseTestKit.files, "ads/sale.txt").writeText("1 https://m.example/sale")
        // no ad kept yet: the main screen at once, while the served ad is kept and downloaded
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // Waiting for the cache makes sure the second launch has an ad to show.
        idleUntil { AdManager.firstAd?.haveCache() == true }

        // the next start shows it from its file; a tap opens its target (type 1: web) over the main screen
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertFalse(splash.isFinishing)
        idleUntil { splash.findViewById<ImageView>(R.id.splash_image).drawable != null }
        splash.findViewById<View>(R.id.splash_ad).performClick()
        idleUntil { shadowOf(splash).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name }
        assertEquals("https://m.example/sale", shadowOf(splash).nextStartedActivity.getStringExtra("key_url"))
    }
}
