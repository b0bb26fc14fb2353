/*
 * Robolectric tests of user pages: another user's page reached from the avatar on a video, and the
 * signed-in user's own page on the ME tab. The helpers prepare the backend with ContentTestKit,
 * sign a user in through XbaseTestKit and drive the app by tapping views. Each outcome is checked
 * either on screen or through backend queries made with call, waiting with waitFor wherever the
 * result comes later. openProfile leaves the viewer following the author, and the first test
 * depends on that state when it unfollows. meTab and menuItem wrap the tab switch and the
 * bottom-sheet menu that the tests share.
 */
package com.weibo.xvideo.content

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.clickText
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.user.MeFragment
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.module.user.UserListActivity
import com.weibo.xvideo.content.module.video.VideoDetailFragment
import com.weibo.xvideo.content.module.video.VideoListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A user's page, as the avatar on the video page opens it, and the lists it leads to. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @After
    fun close() = ContentTestKit.closeAll()

    /**
     * Strings are resolved from the running application, so checks compare against the same text
     * the app shows.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Returns, as strings, the id of each object in data[key] of an endpoint's answer, for
     * instance the users of a followings or blacklist page.
     */
    private fun ids(path: String, key: String) = call(path).getAsJsonObject("data").getAsJsonArray(key).map { it.asJsonObject.get("id").asString }

    /** The viewer [viewer] follows [author] on the video page and opens the author's page. */
    private fun openProfile(author: String, viewer: String): Triple<Activity, String, Long> {
        // The author publishes; the author's name is the fixed prefix followed by the author's id,
        // which the first test waits for on the profile.
        val lid = ContentTestKit.publish(author, "Ann$author", "by $author")
        // The viewer, not the author, is the user signed in to the app.
        XbaseTestKit.signIn(viewer)
        val main = ContentTestKit.launch().get()
        val page = ContentTestKit.page(main, lid)
        // Tapping follow on the video page; the wait below ends once the page's status shows the
        // author as followed.
        page.view!!.findViewById<View>(R.id.focus).performClick()
        waitFor { page.status.user.following }
        page.view!!.findViewById<View>(R.id.author_icon).performClick()
        val user = ContentTestKit.next(main).get()
        assertTrue(user is UserActivity)
        // The author id comes from the page's status and is compared later with the id lists the
        // backend returns.
        return Triple(user, page.status.user.id, lid)
    }

    /** The ME tab of [main], opened. */
    private fun meTab(main: Activity): MeFragment {
        main.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_ME).performClick()
        val mainFragment = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        var me: MeFragment? = null
        // The lambda stores any MeFragment that has a view and reports whether it found one.
        waitFor { me = mainFragment.childFragmentManager.fragments.filterIsInstance<MeFragment>().firstOrNull { it.view != null }; me != null }
        return me!!
    }

    /**
     * Text of the latest toast, or null when there is none or its view has no toast_text; the safe
     * calls keep either case from throwing.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    /** Taps the item of the bottom sheet shown that reads [text]. */
    private fun menuItem(text: String) {
        // Every window is searched, not only the activity's, until one holds the sheet's list.
        waitFor { ContentTestKit.windows().any { it.findViewById<View>(com.weibo.cd.base.R.id.dialog_list) != null } }
        val list = ContentTestKit.find<ListView>(com.weibo.cd.base.R.id.dialog_list)
        // performItemClick below passes the child view at the matching position, so the rows must
        // exist first.
        ContentTestKit.waitFor { list.childCount > 0 }
        // single requires exactly one item reading text; none or several fail the test.
        val i = (0 until list.count).single { (list.adapter.getItem(it) as ListBottomSheetDialog.Item).text == text }
        list.performItemClick(list.getChildAt(i), i, i.toLong())
    }

    @Test
    fun profileShowsWorksListsFansUnfollowsBlocksAndUnblocks() {
        val (user, authorId, lid) = openProfile("8101", "8102")
        // The page has loaded once the author's name shows.
        waitFor { user.findViewById<TextView>(R.id.user_name).text.toString() == "Ann8101" }
        val works = user.findViewById<RecyclerView>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<*>
        waitFor { works.dataSize == 1 }
        // The author's only work is the video published in openProfile.
        assertEquals(lid, (works.getItem(0) as Status).lid)

        // fans: the viewer
        user.findViewById<View>(R.id.user_fans).performClick()
        val fans = ContentTestKit.next(user).get()
        assertTrue(fans is UserListActivity)
        @Suppress("UNCHECKED_CAST")
        val fansAdapter = (fans.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
                .getChildAt(0).let { (it as RecyclerView).adapter as BaseRecyclerCommonAdapter<User> }
        waitFor { fansAdapter.dataSize == 1 }
        // The only fan is the viewer: call without a session reads user/profile, and its user id
        // must match the listed fan.
        assertEquals(call("user/profile?").getAsJsonObject("data").getAsJsonObject("user").get("id").asString, fansAdapter.getItem(0).id)

        // unfollow
        user.findViewById<View>(R.id.user_focus_btn).performClick()
        // The unfollow is confirmed on the backend: the author id leaves the viewer's followings.
        waitFor { !ids("friendship/followings?cursor=-1&count=20", "users").contains(authorId) }

        // block, then unblock, from the menu
        user.findViewById<View>(R.id.toolbar_menu).performClick()
        menuItem(string(R.string.black))
        // Blocking asks for confirmation, so the OK text is tapped.
        clickText(string(R.string.ok))
        waitFor { ids("blacklist/list?cursor=-1&count=20", "users").contains(authorId) }
        // The block is checked both on the backend and by the success toast.
        waitFor { toast() == string(R.string.black_success) }
        user.findViewById<View>(R.id.toolbar_menu).performClick()
        // Unblocking is checked with no confirmation tap in between.
        menuItem(string(R.string.cancel_black))
        waitFor { !ids("blacklist/list?cursor=-1&count=20", "users").contains(authorId) }
        // After the block and the unblock the user page is still open.
        assertFalse(user.isFinishing)
    }

    @Test
    fun theMeTabShowsTheViewersPageAndOpensSettings() {
        // The same id publishes and signs in, so the ME tab shows this one work.
        val lid = ContentTestKit.publish("8201", "Bo8201", "mine")
        XbaseTestKit.signIn("8201")
        val main = ContentTestKit.launch().get()
        val page = meTab(main).view!!
        waitFor { page.findViewById<TextView>(R.id.user_name).text.toString() == "Bo8201" }
        val works = page.findViewById<RecyclerView>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<*>
        waitFor { works.dataSize == 1 }
        assertEquals(lid, (works.getItem(0) as Status).lid)
        // the tab shown, 喜欢 once tapped, reads apart from 作品
        page.findViewById<View>(R.id.like_list).performClick()
        val (workWord, likeWord) = listOf(R.id.work_list, R.id.like_list).map { page.findViewById<android.view.ViewGroup>(it).getChildAt(0) as TextView }
        // Only the colours are compared: the tapped tab must differ from the other.
        assertNotEquals(workWord.currentTextColor, likeWord.currentTextColor)
        page.findViewById<View>(R.id.toolbar_menu).performClick()
        // The start is read from the shadow's next started activity rather than by waiting for a
        // new activity.
        assertEquals(com.weibo.xvideo.content.module.setting.SettingActivity::class.java.name,
                org.robolectric.Shadows.shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLikedVideosAuthorFollowedElsewhereShowsFollowedInTheLikeList() {
        val lid = ContentTestKit.publish("8301", "Cy8301", "liked")
        XbaseTestKit.signIn("8302")
        // The viewer likes another user's video through the backend directly, before the app is
        // launched.
        call("like/create?lid=$lid")
        val main = ContentTestKit.launch().get()
        val me = meTab(main)
        // A non-empty name shows the profile has loaded before the list is switched.
        waitFor { me.view!!.findViewById<TextView>(R.id.user_name).text.isNotEmpty() }
        me.view!!.findViewById<View>(R.id.like_list).performClick()
        // pulled down: the page's lists load for the user it shows
        me.onRefresh()
        val grid = me.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        val likes = grid.adapter as BaseRecyclerCommonAdapter<*>
        waitFor { likes.dataSize == 1 && (likes.getItem(0) as Status).lid == lid }
        // The liked video's author starts out not followed by the viewer.
        assertFalse((likes.getItem(0) as Status).user.following)

        // the liked video opened from the list, its author followed there
        val cell = { (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.image) != null } }
        waitFor { cell() != null }
        cell()!!.performClick()
        val videos = ContentTestKit.next(main).get() as FragmentActivity
        var page: VideoDetailFragment? = null
        waitFor {
            // The video page is nested: the visible detail fragment lives inside the single
            // VideoListFragment.
            page = videos.supportFragmentManager.fragments.filterIsInstance<VideoListFragment>().single().childFragmentManager.fragments
                    .filterIsInstance<VideoDetailFragment>().firstOrNull { it.userVisibleHint && it.view != null }
            page != null
        }
        page!!.view!!.findViewById<View>(R.id.focus).performClick()
        // Checked on the like list's item, not on the video page: following the author there must
        // reach the list's Status.
        waitFor { (likes.getItem(0) as Status).user.following }
    }
}
