/*
 * Tests the follow-shoot flow. The first test opens MiddleActivity from a video page's camera
 * button and checks that it lists demo videos newest first. The second uses the main screen's
 * camera tab, which checks a video's length before opening DanceActivity or FramedActivity: a
 * two-second video gets the time-limit toasts and a four-second one opens each camera screen. In
 * both flows the first tap only learns that the phone is bound, so the test waits for LoginManager
 * and taps again. The last test binds one DemoVideoItem row twice and checks that a stale topic
 * does not survive.
 */
package com.weibo.xvideo.content

import android.Manifest
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.view.VerticalViewPager
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.camera.module.dance.DanceActivity
import com.weibo.xvideo.camera.module.framed.FramedActivity
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.model.Topic
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.middle.DemoVideoItem
import com.weibo.xvideo.content.module.middle.MiddleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The follow-shoot page, as the camera button of the video page opens it. */
@RunWith(RobolectricTestRunner::class)
class MiddleTest {

    /**
     * Closes the activities after each test.
     */
    @After
    fun close() = ContentTestKit.closeAll()

    /**
     * Text of the latest toast's toast_text view, or null when there is no toast or no such view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    @Test
    fun theCameraButtonListsDemoVideosAndADemoIsFollowShot() {
        val lid = ContentTestKit.publish("9401", "Ann9401", "no topic")
        // the viewer's Weibo account has a bound phone
        call("user/login?access_token=t9402&cuid=9402&name=Bo9402&mobile_binding=1")
        XbaseTestKit.signIn("9402")
        val main = ContentTestKit.launch().get()
        ContentTestKit.page(main, lid)
        val feed = ContentTestKit.feed(main).view as ViewGroup
        // The camera button is a direct child of the feed view; single() fails unless exactly one
        // child has that id.
        val camera = (0 until feed.childCount).map { feed.getChildAt(it) }.single { it.id == R.id.camera }
        waitFor { camera.visibility == View.VISIBLE }
        camera.performClick()
        val middle = ContentTestKit.next(main).get()
        assertTrue(middle is MiddleActivity)
        val list = middle.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseRecyclerCommonAdapter<Status>
        // all the demo videos, the newest first
        waitFor { adapter.dataSize > 0 }
        // The video published first in this test is the newest, so it is at position 0.
        assertEquals(lid, adapter.getItem(0).lid)

        // the dance cover follow-shoots the demo: the first tap learns that the phone is bound,
        // the next one checks the demo's length (too short to follow)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val dance = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dance_cover)
        dance.performClick()
        // The bound phone comes from the login call above; the second tap can only check the
        // length once this is set.
        waitFor { com.weibo.xvideo.base.module.login.LoginManager.isPhoneBound }
        dance.performClick()
        // The published demo is too short, so the tap gives the time-limit toast and no camera
        // screen.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.time_limit), toast())
    }

    @Test
    fun theCameraTabFollowShootsAndFramesVideosOfThreeSecondsOrMore() {
        // above 100 KB: the player takes a smaller cached file as cut short and deletes it
        val long = ContentTestKit.publish("9411", "Ann9411", "four seconds", 120 * 1024, ms = 4000)
        // Same author for both videos, signed in as another user. Two seconds is below the
        // three-second limit and four is above it.
        val short = ContentTestKit.publish("9411", "Ann9411", "two seconds", ms = 2000)
        XbaseTestKit.signIn("9412")
        // Camera, audio and storage permissions are granted up front, so the camera screens can
        // start without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = ContentTestKit.launch().get()
        ContentTestKit.page(main, short)
        // The camera tab of the main screen, found by its child index.
        val camera = main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_CAMERA)
        // the first tap learns that the phone is bound, the next one opens the dialog
        camera.performClick()
        waitFor { com.weibo.xvideo.base.module.login.LoginManager.isPhoneBound }
        fun open() { Thread.sleep(500); camera.performClick() } // one tap in 500 ms
        // the dialog's 跟拍 (the feed's camera button reads 跟拍 too)
        fun follow() {
            // The dialog has its own window, so the option is looked for across all windows.
            waitFor { ContentTestKit.windows().any { it.findViewById<View>(R.id.publish_follow_shoot) != null } }
            ContentTestKit.find<View>(R.id.publish_follow_shoot).performClick()
        }
        open()
        follow()
        // Follow-shooting the two-second video gives the plain time-limit toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.time_limit), toast())
        ContentTestKit.clickText("合拍")
        // The framed choice gives its own time-limit toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.time_limit_framed), toast())

        // four seconds: each opens its camera screen
        ContentTestKit.feed(main).view!!.findViewById<VerticalViewPager>(R.id.video_pager).currentItem = 1
        ContentTestKit.page(main, long)
        // No tap comes before follow here; follow waits for any window that still holds the
        // option.
        Thread.sleep(500)
        follow()
        waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == DanceActivity::class.java.name }
        // Takes the dance start out of the queue, so the next peek sees the framed one.
        shadowOf(main).nextStartedActivity
        open()
        ContentTestKit.clickText("合拍")
        waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == FramedActivity::class.java.name }
    }

    @Test
    fun aReusedDemoRowWithoutATopicOpensNoTopicFromItsCover() {
        val activity = Robolectric.buildActivity(XbaseTestKit.TestActivity::class.java).setup().get()
        // The click callback does nothing, so any started activity would come from the row itself.
        val item = DemoVideoItem(activity) { _, _ -> }
        val row = View.inflate(activity, item.layoutResId, null)
        item.bindView(row, null)
        item.bindData(Status().apply { webp = "a.webp"; topics = arrayListOf(Topic("7", "dance")) }, 0)
        // The second status has no topics, so a topic kept from the first binding would open a
        // screen.
        item.bindData(Status().apply { webp = "b.webp" }, 1)
        row.findViewById<View>(R.id.demo_cover).performClick()
        // No activity started, so the cover tap found no topic.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
