/*
 * Drives the discovery tab of the app under Robolectric, seen from the user's side. Each test
 * seeds challenges, music, fans or banner files through ContentTestKit and XbaseTestKit, and only
 * then signs in a viewer with XbaseTestKit.signIn. It then launches from the launcher, opens the
 * discovery page and taps into the pages it starts, reading each new screen with next(main). The
 * private helpers find the DiscoveryFragment anywhere in the fragment tree, pick card rows by
 * adapter position past the header, and take a page's first RecyclerView as its grid. After each
 * test, close ends the opened screens and deletes the files written.
 */
package com.weibo.xvideo.content

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.find
import com.weibo.xvideo.content.ContentTestKit.next
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.module.challenge.ChallengeActivity
import com.weibo.xvideo.content.module.discover.DiscoveryActivity
import com.weibo.xvideo.content.module.discovery.DiscoveryFragment
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.polymerize.PolymerizeActivity
import com.weibo.xvideo.content.module.topic.TopicActivity
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.module.user.UserListActivity
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.module.video.VideoListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder

/** The DISCOVER tab and the pages it leads to, as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {

    /**
     * Runs after every test, failed or not; a test that wrote no banner or music file just gets
     * false from delete, so one list serves all tests.
     */
    @After
    fun close() {
        ContentTestKit.closeAll()
        listOf("ads/sun.png", "ads/sun.txt", "music/Bo - Tune.mp3").forEach { File(XbaseTestKit.files, it).delete() }
    }

    /**
     * Form-encodes the challenge JSON so its braces, quotes and colons survive as one query value.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Publishes a video of [cuid] in the challenge [json]; returns its lid and the challenge id. */
    private fun inChallenge(cuid: String, json: String): Pair<Long, String> {
        // A JSON with a title makes a challenge; one carrying a cha_id, as the first test passes,
        // puts the video into that challenge.
        val lid = ContentTestKit.publish(cuid, "Ann$cuid", "in a challenge", extra = "&challenge=${enc(json)}")
        // publish returns only the lid, so the challenge id is read back from status/show, sent
        // with no session and thus as the user just logged in by publish.
        return lid to call("status/show?lid=$lid").getAsJsonObject("data").getAsJsonObject("status")
                .getAsJsonObject("challenge").get("cha_id").asString
    }

    /**
     * The discovery page of [host] (the main screen's tab or DiscoveryActivity) once it lists
     * [cards] cards or more (those of other tests come after the newer ones).
     */
    private fun discovery(host: Activity, cards: Int): DiscoveryFragment {
        var page: DiscoveryFragment? = null
        // The page sits under the main screen's tab fragments, or nearer the top in
        // DiscoveryActivity, so every fragment and all its children are gathered depth-first.
        fun all(fm: android.support.v4.app.FragmentManager): List<android.support.v4.app.Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        // Only a fragment whose view exists is taken, since the list is looked up in that view
        // right after.
        waitFor { page = all((host as FragmentActivity).supportFragmentManager).filterIsInstance<DiscoveryFragment>().firstOrNull { it.view != null }; page != null }
        val list = page!!.view!!.findViewById<RecyclerView>(R.id.discovery_list)
        // Row 0 is the header, so n cards need n + 1 laid-out children: for cards = 2, three rows
        // must exist besides two data items.
        waitFor { (list.adapter as BaseRecyclerCommonAdapter<*>).dataSize >= cards && list.childCount > cards }
        return page!!
    }

    /** The row of card [index] (after the header). */
    private fun card(page: DiscoveryFragment, index: Int): View =
            page.view!!.findViewById<RecyclerView>(R.id.discovery_list).layoutManager!!.findViewByPosition(index + 1)!!

    /**
     * Taps the Discover tab by its index in the TabWidget, as a user would.
     */
    private fun openTab(main: Activity) =
            main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_DISCOVER).performClick()

    /** The grid of a topic, challenge or music page. */
    @Suppress("UNCHECKED_CAST")
    private fun grid(page: Activity): BaseRecyclerCommonAdapter<*> {
        // Depth-first in child order; the first RecyclerView reached is taken as the grid, and the
        // !! fails the test if there is none.
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        return find(page.window.decorView.findViewById(android.R.id.content))!!.adapter as BaseRecyclerCommonAdapter<*>
    }

    /**
     * single() fails if the Activity holds no VideoListFragment or more than one.
     */
    private fun videoList(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<VideoListFragment>().single()

    @Test
    fun cardsOpenTheirVideosAndTheChallengeAndMusicPages() {
        // The first video makes the challenge "Jump"; its cha_id comes back for the second.
        val (c1, cid) = inChallenge("9101", "{\"title\":\"Jump\",\"desc\":\"jump high\"}")
        // Joining by cid gives the challenge two videos, c2 being the newer.
        val (c2, _) = inChallenge("9102", "{\"cha_id\":\"$cid\"}")
        File(XbaseTestKit.files, "music").mkdirs()
        File(XbaseTestKit.files, "music/Bo - Tune.mp3").writeBytes(ByteArray(64))
        // The id of the first hit for "Tune" tags the next status with that music.
        val music = XbaseTestKit.call("music/search?word=Tune&cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("musics")[0].asJsonObject.get("id").asString
        val m1 = ContentTestKit.publish("9103", "Cy", "with music", extra = "&music_id=$music")
        // Signing in comes after all seeding, so the app runs as 9104.
        XbaseTestKit.signIn("9104")
        val main = ContentTestKit.launch().get()
        openTab(main)
        // Two cards at least: the music card and the challenge card.
        val page = discovery(main, 2)

        // the newest card first: the music one, then the challenge with its two videos
        val challenge = card(page, 1)
        assertEquals("Jump", challenge.findViewById<TextView>(R.id.discover_name).text.toString())
        val covers = challenge.findViewById<RecyclerView>(R.id.discover_recycler_view)
        waitFor { covers.childCount == 2 }
        // The cover at position 1 is the older video; the wait below checks it is c1.
        covers.getChildAt(1).performClick()
        val videos = next(main).get()
        assertTrue(videos is VideoListActivity)
        // The video list is opened with key_type 8.
        assertEquals(8, videos.intent.getIntExtra("key_type", -1))
        waitFor { videoList(videos).currentStatus?.lid == c1 }
        // Back closes the video list; main remains the screen whose next started intent is read.
        videos.onBackPressed()

        // Tapping the card's name opens the challenge page.
        challenge.findViewById<View>(R.id.discover_name).performClick()
        val challengePage = next(main).get()
        assertTrue(challengePage is ChallengeActivity)
        waitFor { grid(challengePage).dataSize == 2 }
        // The grid lists newest first, so c2 leads.
        assertEquals(c2, (grid(challengePage).getItem(0) as com.weibo.xvideo.content.model.Status).lid)
        // Gathers every TextView text under the content view; passes if one text holds both the
        // description and the count 2.
        assertTrue(challengePage.window.decorView.findViewById<View>(android.R.id.content).let { v ->
            fun texts(x: View): List<String> = if (x is TextView) listOf(x.text.toString()) else (x as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
            texts(v).any { it.contains("jump high") && it.contains("2") }
        })

        // Card 0 is the music card, the newest; its "more" opens the music page.
        card(page, 0).findViewById<View>(R.id.discover_more).performClick()
        val musicPage = next(main).get()
        assertTrue(musicPage is PolymerizeActivity)
        // Only m1 uses that music, so the grid holds one status.
        waitFor { grid(musicPage).dataSize == 1 }
        assertEquals(m1, (grid(musicPage).getItem(0) as com.weibo.xvideo.content.model.Status).lid)
    }

    @Test
    fun idolsOpenTheirPageAndTheIdolsList() {
        // The challenge gives the page at least one card, which discovery(main, 1) waits for.
        inChallenge("9201", "{\"title\":\"Idol\"}")
        val idol = ContentTestKit.login("9201", "Ann9201").second
        // more fans than the users other tests follow
        (1..5).forEach { call("friendship/create?ouid=$idol", ContentTestKit.login("92${10 + it}", "Fan$it").first) }
        // Fans are seeded first, then the app signs in as 9203.
        XbaseTestKit.signIn("9203")
        val main = ContentTestKit.launch().get()
        openTab(main)
        val page = discovery(main, 1)
        val idols = page.view!!.findViewById<RecyclerView>(R.id.idos_recycler_view)
        waitFor { idols.childCount >= 1 }
        // The first idol is expected to be 9201, who has the most fans.
        idols.getChildAt(0).performClick()
        val user = next(main).get()
        assertTrue(user is UserActivity)
        // The user page gets the idol's id in its key_uid extra.
        assertEquals(idol, user.intent.getStringExtra("key_uid"))

        page.view!!.findViewById<View>(R.id.idos_more).performClick()
        val list = next(main).get()
        assertTrue(list is UserListActivity)
        @Suppress("UNCHECKED_CAST")
        val adapter = grid(list) as BaseRecyclerCommonAdapter<User>
        // The idols list loads after the screen is built, hence the wait before reading item 0.
        waitFor { adapter.dataSize >= 1 }
        assertEquals(idol, adapter.getItem(0).id)
    }

    @Test
    fun aTopicBannerOpensTheTopicItsVideosAndShares() {
        // Both texts carry #Sun#, so both statuses fall under the topic Sun; t2 is newer.
        val t1 = ContentTestKit.publish("9301", "Di", "#Sun# one")
        val t2 = ContentTestKit.publish("9301", "Di", "#Sun# two")
        // The challenge is there so the page has a card to wait for.
        inChallenge("9301", "{\"title\":\"Any\"}")
        // The topic id is read from the first status's topics array.
        val tid = call("status/show?lid=$t1").getAsJsonObject("data").getAsJsonObject("status").getAsJsonArray("topics")[0].asJsonObject.get("tid").asString
        XbaseTestKit.signIn("9302")
        val main = ContentTestKit.launch().get()
        // a banner whose target is the topic
        File(XbaseTestKit.files, "ads").mkdirs()
        // The banner files are written after launch and before the tab opens; the text pairs 3
        // with the topic id, and the test expects the tap to open that topic.
        File(XbaseTestKit.files, "ads/sun.png").writeBytes(ByteArray(16))
        File(XbaseTestKit.files, "ads/sun.txt").writeText("3 $tid")
        openTab(main)
        val page = discovery(main, 1)
        val banner = page.view!!.findViewById<RecyclerView>(com.weibo.cd.base.R.id.recycler)
        waitFor { banner.childCount == 1 }
        banner.getChildAt(0).performClick()
        // The topic page may be started after the click returns, so the wait comes before next
        // reads the intent.
        waitFor { org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null }
        val topic = next(main).get()
        assertTrue(topic is TopicActivity)
        waitFor { grid(topic).dataSize == 2 }
        // Newest first: t2 leads the topic grid.
        assertEquals(t2, (grid(topic).getItem(0) as com.weibo.xvideo.content.model.Status).lid)

        // share to Weibo from the menu, under the topic's name
        topic.findViewById<View>(com.weibo.cd.base.R.id.toolbar_menu_layout).let { (it as ViewGroup).getChildAt(0) }.performClick()
        // The share dialog is its own window, so every shown window is searched for the reply box.
        waitFor { ContentTestKit.windows().any { it.findViewById<EditText>(R.id.reply_edit) is EditText } }
        // The reply box's hint is the topic's name.
        assertEquals("Sun", find<EditText>(R.id.reply_edit).hint.toString())
        find<EditText>(R.id.reply_edit).setText("sunny")
        find<View>(R.id.send_btn).performClick()
        // Sharing ends when the toast shows the share_success text.
        waitFor { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString() ==
                RuntimeEnvironment.getApplication().getString(R.string.share_success) }
    }

    @Test
    fun theHomeMenuOpensTheDiscoveryPage() {
        // The newest challenge is "Home", so it is card 0 whatever earlier tests left.
        inChallenge("9401", "{\"title\":\"Home\"}")
        XbaseTestKit.signIn("9402")
        val main = ContentTestKit.launch().get()
        // The right menu starts DiscoveryActivity instead of switching tabs.
        main.window.decorView.findViewById<View>(R.id.right_menu).performClick()
        val discovery = next(main).get()
        assertTrue(discovery is DiscoveryActivity)
        val page = discovery(discovery, 1)
        assertEquals("Home", card(page, 0).findViewById<TextView>(R.id.discover_name).text.toString())
    }
}
