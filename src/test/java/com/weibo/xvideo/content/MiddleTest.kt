package com.weibo.xvideo.content

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.middle.MiddleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The follow-shoot page, as the camera button of the video page opens it. */
@RunWith(RobolectricTestRunner::class)
class MiddleTest {

    @After
    fun close() = ContentTestKit.closeAll()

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
        assertEquals(lid, adapter.getItem(0).lid)

        // the dance cover follow-shoots the demo: the first tap learns that the phone is bound,
        // the next one checks the demo's length (too short to follow)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val dance = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dance_cover)
        dance.performClick()
        waitFor { com.weibo.xvideo.base.module.login.LoginManager.isPhoneBound }
        dance.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.time_limit), toast())
    }
}
