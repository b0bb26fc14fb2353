/*
 * Checks the home feeds through the launched app: each test publishes statuses through
 * ContentTestKit, signs a viewer in, launches, and waits on the visible feed's current status, its
 * pager or its refresh layout. pager and homeTab reach the vertical pager and the
 * focus/recommend/star strip of whatever feed is shown at call time. Tests that publish again part
 * way call signIn again, so the app's later requests go as the viewer. closeAll after each test
 * ends the screens and clears the feed sources and the cache kept in memory.
 */
package com.weibo.xvideo.content

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.VerticalViewPager
import com.weibo.cd.base.view.animationEnded
import com.weibo.cd.base.view.drag
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.feed
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.event.DownloadNextVideoEvent
import com.weibo.xvideo.content.module.main.FocusFragment
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.main.RecommendFragment
import com.weibo.xvideo.content.module.main.StarFragment
import com.weibo.xvideo.content.view.FocusButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home feeds: recommend, star and focus, as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @After
    fun close() = ContentTestKit.closeAll()

    /**
     * feed() picks the one visible VideoListFragment, so after a tab change this returns the new
     * feed's pager.
     */
    private fun pager(main: Activity) = feed(main).view!!.findViewById<VerticalViewPager>(R.id.video_pager)

    /** Taps tab [index] of the home page's feed tabs (focus, recommend, star). */
    private fun homeTab(main: Activity, index: Int) {
        val tabs = main.window.decorView.findViewById<ViewGroup>(R.id.tab_layout)
        // The tab layout holds the three tabs directly, or wraps them in one child ViewGroup; its
        // child count tells which.
        val strip = if (tabs.childCount == 3) tabs else tabs.getChildAt(0) as ViewGroup
        strip.getChildAt(index).performClick()
    }

    @Test
    fun recommendPagesOnNearItsEndAndTheHomeTabFetchesItAgain() {
        // 22 statuses: a first page of 20 and 2 left for the next page; the last published is the
        // newest and is shown first.
        val lids = (1..22).map { ContentTestKit.publish("7101", "Ann", "video $it") }
        XbaseTestKit.signIn("7102")
        val main = ContentTestKit.launch().get()
        val pager = pager(main)
        waitFor { pager.adapter?.count == 20 }
        assertEquals(lids.last(), feed(main).currentStatus!!.lid)
        // dragging near the end (within 5) asks for the next page
        pager.currentItem = 16
        // An upward drag from item 16; with 20 items that is within 5 of the end, so the next page
        // comes and the count goes from 20 to 22.
        drag(pager, pager.width / 2f, pager.height * 0.8f, pager.height * 0.4f)
        waitFor { pager.adapter?.count == 22 }

        // the home tab tapped again fetches the feed from its start
        val fresh = ContentTestKit.publish("7101", "Ann", "fresh")
        // publish logged in as 7101, so the viewer is signed in again before the app calls.
        XbaseTestKit.signIn("7102")
        val home = main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs).getChildAt(0)
        // Tab 0 is Home, already selected; tapping it again refetches from the start.
        home.performClick()
        waitFor { feed(main).currentStatus?.lid == fresh }
        // The refetch also puts the pager back on item 0.
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun theHomeTabComesBackAfterAnotherTab() {
        val lid = ContentTestKit.publish("7501", "Ann", "back")
        XbaseTestKit.signIn("7502")
        val main = ContentTestKit.launch().get()
        waitFor { feed(main).currentStatus?.lid == lid }
        val tabs = main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs)
        val host = main.window.decorView.findViewById<TabHost>(android.R.id.tabhost)
        // Five taps per round, twice, ending on Home each time; each waits for the TabHost to
        // switch before the next.
        repeat(2) {
            for (tab in listOf(MainFragment.INDEX_DISCOVER, MainFragment.INDEX_HOME, MainFragment.INDEX_MESSAGE, MainFragment.INDEX_ME, MainFragment.INDEX_HOME)) {
                Thread.sleep(500) // one tap of a tab in 500 ms
                tabs.getChildAt(tab).performClick()
                waitFor { host.currentTab == tab }
            }
        }
        // Back on Home the feed's pager exists again before its status is read.
        waitFor { main.findViewById<View>(R.id.video_pager) != null }
        waitFor { feed(main).currentStatus?.lid == lid }
        // the home tabs once each, each showing its feed
        val strip = main.window.decorView.findViewById<ViewGroup>(R.id.tab_layout)
        // The three titles in order: focus, recommend, star.
        assertEquals(listOf("关注", "推荐", "明星"), (0 until strip.childCount).map { (strip.getChildAt(it) as TextView).text.toString() })
        // Indices 0, 2, 1 visit focus and star, then return to recommend, checking the visible
        // feed's type after each tap.
        for ((index, type) in listOf(0 to FocusFragment::class.java, 2 to StarFragment::class.java, 1 to RecommendFragment::class.java)) {
            homeTab(main, index)
            waitFor { type.isInstance(feed(main)) }
        }
    }

    @Test
    fun aVideoPushedWhileTheMainScreenIsOpenLeadsTheFeed() {
        val pushed = ContentTestKit.publish("7601", "Ann", "pushed")
        // Published last, newest leads the feed at launch.
        val newest = ContentTestKit.publish("7601", "Ann", "newest")
        XbaseTestKit.signIn("7602")
        val screen = ContentTestKit.launch()
        waitFor { feed(screen.get()).currentStatus?.lid == newest }
        // a notification's video (xvideo://status?lid=N&push=1) reaches the open main screen
        screen.newIntent(Intent(screen.get(), screen.get().javaClass).putExtra("key_tab_index", 0).putExtra("key_lid", pushed))
        // The new intent, with tab 0 and key_lid, makes the pushed status current in the already
        // open screen.
        waitFor { feed(screen.get()).currentStatus?.lid == pushed }
    }

    @Test
    fun theNextVideoIsFetchedAhead() {
        // the cache takes a video above 100 KB as whole
        val next = ContentTestKit.publish("7201", "Ann", "next", 120 * 1024)
        // Published after next, first is newest, so it is shown and next is the one to fetch
        // ahead.
        val first = ContentTestKit.publish("7201", "Ann", "first")
        XbaseTestKit.signIn("7202")
        // Storage permissions are granted before launch so the app does not ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = ContentTestKit.launch().get()
        waitFor { feed(main).currentStatus?.lid == first }
        // The cache is checked by the status's video_hd URL.
        val url = call("status/show?lid=$next").getAsJsonObject("data").getAsJsonObject("status")
                .getAsJsonObject("video").get("video_hd").asString
        assertTrue(!VideoCacheManager.isCached(url))
        // what the player posts once the video shown is cached or played through
        EventBusUtils.post(DownloadNextVideoEvent("1001"))
        waitFor { VideoCacheManager.isCached(url) }
    }

    @Test
    fun starShowsTheMostLikedFirst() {
        val liked = ContentTestKit.publish("7301", "Ann", "liked")
        ContentTestKit.publish("7302", "Bob", "newer")
        // 7303 likes the older status, so the star feed puts it ahead of the newer one.
        call("like/create?lid=$liked&sid=&tuid=", ContentTestKit.login("7303", "Cat").first)
        XbaseTestKit.signIn("7304")
        val main = ContentTestKit.launch().get()
        // Index 2 is the star tab.
        homeTab(main, 2)
        waitFor { feed(main) is StarFragment && feed(main).currentStatus?.lid == liked }
    }

    @Test
    fun focusShowsWhomTheViewerFollowsOrUsersToFollow() {
        // login returns the user id as its second value.
        val author = ContentTestKit.login("7401", "Ann").second
        // two followers put Ann first among the users to follow
        for (fan in listOf("7403", "7404")) call("friendship/create?ouid=$author", ContentTestKit.login(fan, "Fan$fan").first)
        XbaseTestKit.signIn("7402")
        val main = ContentTestKit.launch().get()
        // nobody followed: the focus tab offers users to follow
        main.window.decorView.findViewById<View>(R.id.focus_tab_mask).performClick()
        waitFor { feed(main) is FocusFragment }
        val grid = feed(main).view!!.findViewById<RecyclerViewEx>(R.id.focus_list)
        @Suppress("UNCHECKED_CAST")
        val users = grid.adapter as BaseRecyclerCommonAdapter<User>
        waitFor { grid.visibility == View.VISIBLE && users.list.any { it.id == author } }
        // The grid's position adds the header rows to the list index.
        val row = users.list.indexOfFirst { it.id == author } + users.headerCount
        // The row must be bound before its follow button can be tapped.
        waitFor { grid.findViewHolderForAdapterPosition(row) != null }
        grid.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<FocusButton>(R.id.focus_button).performClick()
        // The follow is checked on the server, through a call made without a session.
        waitFor { call("friendship/followings?cursor=-1&count=20").toString().contains("\"id\":\"$author\"") }

        // the author publishes: pulled down on the grid, the focus feed shows it
        val lid = ContentTestKit.publish("7401", "Ann", "for followers")
        // publish logged in as 7401, so the viewer is signed in again.
        XbaseTestKit.signIn("7402")
        val screen = feed(main).view!!
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // A drag down from 30% to 90% of the height pulls the refresh.
        drag(screen, screen.width / 2f, screen.height * 0.3f, screen.height * 0.9f)
        assertTrue(refresh.isRefreshing)
        animationEnded(refresh.getChildAt(1)) // the spinner has come down
        waitFor { feed(main).currentStatus?.lid == lid }
    }
}
