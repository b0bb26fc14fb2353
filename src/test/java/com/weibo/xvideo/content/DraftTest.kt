/*
 * Checks the drafts list, reached from the ME tab's drafts button, with two drafts saved through
 * VideoDraftManager. Every database call goes through db on a single-thread executor, and the test
 * blocks on get() for the result. The test deletes one draft after a confirmation, checks both the
 * adapter and the database, and then opens the other draft on the edit screen. close clears the
 * drafts and the bound-phone flag after each test, so no state is left for the next one.
 */
package com.weibo.xvideo.content

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.content.ContentTestKit.clickText
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.module.draft.DraftActivity
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.user.MeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The drafts list, as the ME tab's drafts button opens it. */
@RunWith(RobolectricTestRunner::class)
class DraftTest {

    /** The drafts database refuses the main thread. */
    private fun <T> db(f: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(f).get()

    /**
     * Runs even when the test fails: activities first, then the drafts, then the phone flag.
     */
    @After
    fun close() {
        ContentTestKit.closeAll()
        db { VideoDraftManager.clearAll() }
        PreferenceUtil.putBoolean("key_bind_phone", false)
    }

    @Test
    fun draftsListContinueAndDelete() {
        // Clearing first makes the count of 2 below mean exactly these two drafts.
        db {
            VideoDraftManager.clearAll()
            VideoDraftManager.save(VideoDraft().apply { message = "first" })
            VideoDraftManager.save(VideoDraft().apply { message = "second" })
        }
        XbaseTestKit.signIn("8301")
        // a bound phone, as the verification step leaves it, lets the drafts open
        PreferenceUtil.putBoolean("key_bind_phone", true)
        val main = ContentTestKit.launch().get()
        // Tabs are direct children of the tabs view, so INDEX_ME is a child index.
        main.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_ME).performClick()
        val mainFragment = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        var me: MeFragment? = null
        // The ME page attaches later; the poll assigns me and ends once that fragment has a view.
        waitFor { me = mainFragment.childFragmentManager.fragments.filterIsInstance<MeFragment>().firstOrNull { it.view != null }; me != null }
        // On the ME page the navigation button opens the drafts; the next assertion checks that a
        // DraftActivity follows.
        me!!.view!!.findViewById<View>(R.id.toolbar_navigation).performClick()
        val drafts = ContentTestKit.next(main).get()
        assertTrue(drafts is DraftActivity)
        // The list is the root view of the drafts screen's content.
        val list = drafts.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseRecyclerCommonAdapter<VideoDraft>
        // Drafts load in the background, so the test waits for both rows.
        waitFor { adapter.dataSize == 2 }

        // delete the first row's draft after the confirmation
        val gone = adapter.getItem(0)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // Delete needs the confirmation that clickText accepts next.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete_draft).performClick()
        clickText(RuntimeEnvironment.getApplication().getString(R.string.ok))
        // The adapter drops the row at once, while the database count is polled, since the delete
        // can reach the database later.
        assertEquals(1, adapter.dataSize)
        waitFor { db { VideoDraftManager.count() } == 1 }
        // queryPage(0, 20) must hold exactly one draft, and it must not be the deleted one.
        val kept = db { VideoDraftManager.queryPage(0, 20) }.single()
        assertTrue(kept.draftId != gone.draftId)

        // a tap on the other continues it on the edit screen
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { shadowOf(drafts).peekNextStartedActivity() != null }
        val edit = shadowOf(drafts).nextStartedActivity
        assertEquals(VideoEditActivity::class.java.name, edit.component!!.className)
        // The edit screen gets the whole draft as the key_draft extra; only its id is compared.
        assertEquals(kept.draftId, (edit.getSerializableExtra("key_draft") as VideoDraft).draftId)
    }
}
