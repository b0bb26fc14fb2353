package com.weibo.xvideo.content

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.manager.NoticeNumberManager
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.module.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import q.rorbin.badgeview.QBadgeView

@RunWith(RobolectricTestRunner::class)
class NoticeBadgeTest {

    @After
    fun close() = ContentTestKit.closeAll()

    @Test
    fun newLikesAndFollowersShowOnTheMessageTabAndTheMenu() {
        // Vic publishes the video, so Ann's like on it below is a notice for Vic.
        val lid = ContentTestKit.publish("8001", "Vic", "mine")
        val vic = ContentTestKit.login("8001", "Vic").second
        val ann = ContentTestKit.login("8002", "Ann").first
        val cy = ContentTestKit.login("8003", "Cy").first
        // Ann likes Vic's video and then follows Vic: two notices, the 2 the badge and the menu
        // read below.
        call("like/create?lid=$lid&sid=&tuid=$vic", ann)
        call("friendship/create?ouid=$vic", ann)
        val main = ContentTestKit.launch().get()
        // Vic signs in; the sign-in flow announces it
        XbaseTestKit.signIn("8001")
        EventBusUtils.post(LoginEvent("action_login"))

        val tabs = main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs)
        val messageTab = tabs.getChildAt(MainFragment.INDEX_MESSAGE) as ViewGroup
        // The badge view is a child of the tab only once a count has come, so the test waits
        // before taking it.
        waitFor { (0 until messageTab.childCount).any { messageTab.getChildAt(it) is QBadgeView } }
        val badge = (0 until messageTab.childCount).map { messageTab.getChildAt(it) }.filterIsInstance<QBadgeView>().single()
        assertEquals(2, badge.badgeNumber)
        val menuCount = main.window.decorView.findViewById<TextView>(R.id.menu_msg_count)
        assertEquals(View.VISIBLE, menuCount.visibility)
        assertEquals("2", menuCount.text.toString())

        // read on the message tab: back on home, the menu and the drawer's 消息 drop the count
        tabs.getChildAt(MainFragment.INDEX_MESSAGE).performClick()
        waitFor { badge.badgeNumber == 0 }
        tabs.getChildAt(MainFragment.INDEX_HOME).performClick()
        waitFor { main.findViewById<View>(R.id.menu_msg_count) != null }
        val drawerCount = main.window.decorView.findViewById<TextView>(R.id.nav_message_count)
        assertEquals(View.GONE, menuCount.visibility)
        assertEquals(View.GONE, drawerCount.visibility)
        // a new follower shows at the next round, with the like and follower not yet seen on
        // their own pages: 1 + 2
        call("friendship/create?ouid=$vic", cy)
        // Starts a round now instead of waiting for its timer.
        NoticeNumberManager.doAction()
        waitFor { menuCount.visibility == View.VISIBLE && drawerCount.text.toString() == "3" }
    }

    @Test
    fun theNoticesAreAskedOnceARoundInFrontAndNotBehind() {
        XbaseTestKit.signIn("8011")
        NoticeNumberManager.stop() // a round left running by an earlier test of this JVM
        val main = ContentTestKit.launch()
        // A round is counted by the user/profile requests the test API has seen.
        val asked = { XbaseTestKit.api.requests.count { it == "user/profile" } }
        val before = asked()
        // behind (the app's last screen stopped), past the first round's 5 s: none
        main.pause().stop()
        Thread.sleep(6000)
        assertEquals(before, asked())
        // in front again: one at the first round
        main.start().resume()
        waitFor { asked() > before }
        // A second on, still only one more: a round in front asks once.
        Thread.sleep(1000)
        assertEquals(before + 1, asked())
    }
}
