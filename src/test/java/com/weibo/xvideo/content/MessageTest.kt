/*
 * Robolectric tests of the message tab as the owner of a video sees it after another user has
 * commented on and liked that video, plus one check of a single notice row built outside any list.
 * openMessages prepares the backend through ContentTestKit calls made with the commenter's
 * session, then signs the owner in, launches the main screen, taps the tab and waits for a
 * MessageFragment with a view. The tests drive that fragment's RecyclerView and check each outcome
 * either in the views or by querying the backend with call. Each test uses its own pair of user
 * ids.
 */
package com.weibo.xvideo.content

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.find
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.model.Like
import com.weibo.xvideo.content.model.MessageData
import com.weibo.xvideo.content.module.main.MainFragment
import com.weibo.xvideo.content.module.message.LikeMessageActivity
import com.weibo.xvideo.content.module.message.MessageFragment
import com.weibo.xvideo.content.module.message.MessageItem
import com.weibo.xvideo.content.module.push.PushStatusListFragment
import com.weibo.xvideo.content.module.video.VideoDetailFragment
import com.weibo.xvideo.content.module.video.VideoListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The MESSAGE tab of the main screen, as the owner of a video commented on and liked opens it. */
@RunWith(RobolectricTestRunner::class)
class MessageTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    fun close() = ContentTestKit.closeAll()

    /** Ann comments on and likes a video of Vic ([vic]); Vic opens the MESSAGE tab. */
    private fun openMessages(vic: String, ann: String): Triple<FragmentActivity, MessageFragment, Long> {
        // The owner publishes first; the returned lid names the video for the comment, the like
        // and the backend query in the first test.
        val lid = ContentTestKit.publish(vic, "Vic$vic", "mine")
        // The second element of login's pair is taken as the owner's user id, sent below as tuid
        // of the like.
        val vicId = ContentTestKit.login(vic, "Vic$vic").second
        // The first element is the commenter's session; both calls below pass it, so the comment
        // and the like are made as that user, not the owner.
        val session = ContentTestKit.login(ann, "Ann$ann").first
        call("comment/create?lid=$lid&comment=nice", session)
        call("like/create?lid=$lid&sid=&tuid=$vicId", session)
        // The owner signs in only after the backend holds both actions, so the tab opened below
        // already has them to load.
        XbaseTestKit.signIn(vic)
        val main = ContentTestKit.launch().get() as FragmentActivity
        main.window.decorView.findViewById<ViewGroup>(android.R.id.tabs).getChildAt(MainFragment.INDEX_MESSAGE).performClick()
        val tabs = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        var page: MessageFragment? = null
        // The lambda stores any MessageFragment whose view exists and reports whether it found
        // one; firstOrNull skips instances whose view is still null.
        waitFor { page = tabs.childFragmentManager.fragments.filterIsInstance<MessageFragment>().firstOrNull { it.view != null }; page != null }
        return Triple(main, page!!, lid)
    }

    @Suppress("UNCHECKED_CAST")
    private fun adapterOf(list: RecyclerView) = list.adapter as BaseRecyclerCommonAdapter<MessageData>

    @Test
    fun theMessageTabListsACommentRepliesAndOpensTheLikes() {
        val (main, page, lid) = openMessages("9101", "9102")
        val list = page.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = adapterOf(list)
        // dataSize counts notices only: the comment gives 1, while the like is reached through the
        // likes header tapped further down.
        waitFor { adapter.dataSize == 1 }
        assertEquals("nice", adapter.getItem(0).body!!.comment!!.comment!!.text)
        // the likes and followers headers, then the notice
        assertEquals(2, adapter.headerCount)
        // With headerCount 2, data item 0 sits at adapter position 2; a holder there means the
        // notice row has been laid out.
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("nice", row.findViewById<TextView>(R.id.msg_content).text.toString())

        // a tap on the comment notice replies to it
        row.performClick()
        // The reply field and send button are looked up only after the tap on the row.
        find<EditText>(R.id.reply_edit).setText("thanks")
        find<View>(R.id.send_btn).performClick()
        waitFor {
            // Checked on the backend, not on screen: the first 20 comments of the video, from
            // cursor -1, must include one reading thanks that is marked as a reply.
            call("comment/list?lid=$lid&cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("comments")
                    .any { it.asJsonObject.get("text").asString == "thanks" && it.asJsonObject.get("reply").asBoolean }
        }

        // the likes header opens the likes page, which lists Ann's like
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // next(main) gives the activity that main started, expected to be the likes page.
        val likes = ContentTestKit.next(main).get()
        assertTrue(likes is LikeMessageActivity)
        // The first child of the likes page's content root is cast to a RecyclerView whose adapter
        // holds Like items; any other layout fails the cast.
        @Suppress("UNCHECKED_CAST")
        val likesAdapter = (likes.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView)
                .adapter as BaseRecyclerCommonAdapter<Like>
        waitFor { likesAdapter.dataSize == 1 }
        // The expected name is the one the commenter got at login in openMessages, the fixed
        // prefix followed by id 9102.
        assertEquals("Ann9102", likesAdapter.getItem(0).user.name)
    }

    @Test
    fun theImageOfANoticeOpensItsVideo() {
        val (main, page, lid) = openMessages("9201", "9202")
        val list = page.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        // Only the image inside the notice is tapped; a tap on the row itself opens a reply
        // instead.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.msg_image_view).performClick()
        val video = ContentTestKit.next(main).get() as VideoListActivity
        val feed = video.supportFragmentManager.fragments.filterIsInstance<PushStatusListFragment>().single()
        // the video of the notice first, its video fetched by its lid
        var first: VideoDetailFragment? = null
        // on a mobile network the page asks before it plays
        ContentTestKit.clickText(RuntimeEnvironment.getApplication().getString(R.string.auto_play))
        waitFor {
            // The fragment on screen is the one with userVisibleHint set and a view; the wait ends
            // only once its status has a video loaded.
            first = feed.childFragmentManager.fragments.filterIsInstance<VideoDetailFragment>().firstOrNull { it.userVisibleHint && it.view != null }
            first?.status?.video != null
        }
        // The video opened is the one the notice refers to.
        assertEquals(lid, first!!.status.lid)
        // with its author, fetched with the video
        waitFor { first!!.view!!.findViewById<TextView>(R.id.author_name).text.toString() == "Vic9201" }
    }

    @Test
    fun aReusedNoticeRowWithoutTextOrSenderShowsNeither() {
        // This test touches no backend: it only needs a running activity to inflate a row.
        val activity = Robolectric.buildActivity(XbaseTestKit.TestActivity::class.java).setup().get()
        val item = MessageItem(activity)
        val row = View.inflate(activity, item.layoutResId, null)
        // The row is bound to the item once; the item then fills the same row for each bindData
        // call.
        item.bindView(row, null)
        // Builds a notice of type 2 whose body holds the given feedback JSON.
        fun feedback(body: String) = Gson().fromJson("""{"type":2,"body":{"feedback":$body}}""", MessageData::class.java)
        item.bindData(feedback("""{"content":"thanks","user":{"id":"7","name":"Ann"}}"""), 0)
        // The second, empty feedback lands in the row the first one filled, so the checks below
        // show that text and sender from the earlier bind do not carry over.
        item.bindData(feedback("{}"), 1)
        assertEquals(View.GONE, row.findViewById<View>(R.id.msg_content).visibility)
        assertEquals("", row.findViewById<TextView>(R.id.msg_name).text.toString())
    }
}
