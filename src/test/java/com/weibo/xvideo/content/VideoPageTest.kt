/*
 * Exercises the home feed's video page in Robolectric, one action per test: like, comments,
 * follow, share, report, delete, mute, danmaku and which view takes a tap. open publishes a video
 * as one account, signs in a second account and launches the main screen. It keeps that screen in
 * main and returns the lid together with that video's page. Results are checked both on the views
 * and against the server, through call with paths for status, comment lists, followings and the
 * timeline. State that settles after a tap is awaited with waitFor, and @After closes whatever was
 * opened.
 */
package com.weibo.xvideo.content

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.clickText
import com.weibo.xvideo.content.ContentTestKit.find
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.module.main.MainActivity
import com.weibo.xvideo.content.module.middle.MiddleActivity
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.module.video.VideoDetailFragment
import com.weibo.xvideo.content.view.danmu.DanmuTextViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The video page of the home feed, as a signed-in viewer opens it. */
@RunWith(RobolectricTestRunner::class)
class VideoPageTest {

    /**
     * Set by open, or directly by a test, before any use. tapCentre and the started-activity
     * checks read it, so a test has to launch before calling them.
     */
    private lateinit var main: Activity

    @After
    fun close() = ContentTestKit.closeAll()

    /** [author] publishes [text]; the viewer [viewer] signs in and opens the app on that video. */
    private fun open(author: String, text: String, viewer: String): Pair<Long, VideoDetailFragment> {
        val lid = ContentTestKit.publish(author, "Ann$author", text)
        XbaseTestKit.signIn(viewer)
        main = ContentTestKit.launch().get()
        return lid to ContentTestKit.page(main, lid)
    }

    /**
     * Reads the video's status from the server, so is_like, sid and the user come from server
     * state and not from the page's copy.
     */
    private fun status(lid: Long) = call("status/show?lid=$lid").getAsJsonObject("data").getAsJsonObject("status")

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Shortens view lookups on a page. view!! throws once the fragment has no view, which fails
     * the test.
     */
    private fun <T : View> VideoDetailFragment.v(id: Int): T = view!!.findViewById(id)

    @Test
    fun likeThenUnlike() {
        val (lid, page) = open("6101", "to like", "6102")
        val like = page.v<TextView>(R.id.like)
        // compoundDrawables[1] is the top drawable. Its current drawable and the text colour are
        // kept so the liked look can be told from the first one, by identity and by value.
        val (art, colour) = like.compoundDrawables[1].current to like.currentTextColor
        like.performClick()
        // The server's is_like is awaited before the count is read. The count should then be 1,
        // because this video starts with no likes.
        waitFor { status(lid).get("is_like").asBoolean }
        assertEquals("1", like.text.toString())
        // liked, the art and the count take the liked colour
        waitFor { like.compoundDrawables[1].current !== art && like.currentTextColor != colour }
        // 850 ms is 50 ms past that window, so the second tap is taken as a new one.
        Thread.sleep(850) // one tap in 800 ms
        like.performClick()
        waitFor { !status(lid).get("is_like").asBoolean }
        assertEquals("0", like.text.toString())
        // Unliking must bring back the very same drawable object (===) and the same colour, not
        // merely an equal-looking pair.
        waitFor { like.compoundDrawables[1].current === art && like.currentTextColor == colour }
    }

    @Test
    fun commentsListPostReplyAndDeleteOwn() {
        // The author comments through the server first, so the list opens with one comment before
        // viewer 6202 posts anything.
        val lid = ContentTestKit.publish("6201", "Ann", "to comment")
        // login returns a pair. Its first element is passed to call as the account that makes the
        // request.
        val ann = ContentTestKit.login("6201", "Ann").first
        call("comment/create?lid=$lid&comment=nice", ann)
        XbaseTestKit.signIn("6202")
        main = ContentTestKit.launch().get()
        val page = ContentTestKit.page(main, lid)
        page.v<View>(R.id.comment_icon).performClick()
        // The comment list and the reply box are looked up with find, not inside the page's own
        // view.
        val list = find<RecyclerViewEx>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseRecyclerCommonAdapter<Comment>
        waitFor { adapter.dataSize == 1 }
        assertEquals("nice", adapter.getItem(0).text)

        // a blank comment is refused with the rule, then one is posted
        find<TextView>(R.id.reply_edit).performClick()
        find<EditText>(R.id.reply_edit).setText("  ")
        find<View>(R.id.send_btn).performClick()
        // Two spaces count as blank: nothing is sent, and the toast states the rule.
        assertEquals(string(R.string.comment_no_data), toast())
        find<EditText>(R.id.reply_edit).setText("hello")
        find<View>(R.id.send_btn).performClick()
        waitFor { adapter.dataSize == 2 }
        // New comments go on top, so after posting, position 0 holds hello and position 1 holds
        // nice.
        assertEquals("hello", adapter.getItem(0).text)
        // reply to Ann's comment (a tap on its row)
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        // Position 1 is Ann's comment. Tapping its row sets the reply target, so the next send is
        // a reply to it.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        find<EditText>(R.id.reply_edit).setText("thanks")
        find<View>(R.id.send_btn).performClick()
        // The list now holds thanks at 0, hello at 1 and nice at 2.
        waitFor { adapter.dataSize == 3 }
        val comments = call("comment/list?lid=$lid&cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("comments")
        val reply = comments.map { it.asJsonObject }.single { it.get("text").asString == "thanks" }
        assertTrue(reply.get("reply").asBoolean)
        // Item 2 is Ann's comment, and the server records its id as the reply's reply_comment_id.
        assertEquals(adapter.getItem(2).id, reply.get("reply_comment_id").asString)
        // The comment count on the page reads 3 once the reply is in.
        assertEquals("3", page.v<TextView>(R.id.comment).text.toString())

        // delete the own comment "hello" (a long press on its row)
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        // Position 1 now holds the viewer's own hello. A long press offers to delete it, and ok
        // confirms.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        clickText(string(R.string.ok))
        waitFor { adapter.dataSize == 2 }
        val left = call("comment/list?lid=$lid&cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("comments")
        // The server also lists the newest first, leaving thanks and then nice.
        assertEquals(listOf("thanks", "nice"), left.map { it.asJsonObject.get("text").asString })
    }

    @Test
    fun aFullCommentTakesTypingOverItsSelection() {
        val (_, page) = open("6001", "to comment", "6002")
        page.v<View>(R.id.comment_icon).performClick()
        find<TextView>(R.id.reply_edit).performClick()
        val edit = find<EditText>(R.id.reply_edit)
        // full is the length the box actually kept, so the check below holds whether or not it
        // accepted all 400 characters.
        edit.setText("a".repeat(400))
        val full = edit.text.length
        // Replacing two characters with one must still go through at full length. The result is b
        // followed by full - 2 a's; with 400 kept, that is 1 b and 398 a's.
        edit.text.replace(0, 2, "b")
        assertEquals("b" + "a".repeat(full - 2), edit.text.toString())
    }

    @Test
    fun followTheAuthorThenTheAvatarOpensTheirPage() {
        val (_, page) = open("6301", "to follow", "6302")
        // The author's id comes from the server's status, not from the page.
        val author = status(page.status.lid).getAsJsonObject("user").get("id").asString
        page.v<View>(R.id.focus).performClick()
        waitFor { page.status.user.following }
        val followings = call("friendship/followings?cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("users")
        assertTrue(followings.any { it.asJsonObject.get("id").asString == author })
        // Once the author is followed, the follow button is gone.
        assertEquals(View.GONE, page.v<View>(R.id.focus).visibility)
        // the avatar of an author followed opens the author's page
        page.v<View>(R.id.author_icon).performClick()
        // The avatar tap starts an activity through main, and the test waits until that start is
        // recorded before reading it.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(UserActivity::class.java.name, next.component!!.className)
        // The intent carries the author's id under key_uid.
        assertEquals(author, next.getStringExtra("key_uid"))
    }

    @Test
    fun shareToWeibo() {
        val (lid, page) = open("6401", "to share", "6402")
        page.v<View>(R.id.share).performClick()
        // The share_weibo item in the share sheet opens a text box that reuses the reply_edit id.
        // The box is waited for across all windows.
        clickText(string(com.weibo.xvideo.base.R.string.share_weibo))
        waitFor { ContentTestKit.windows().any { it.findViewById<EditText>(R.id.reply_edit) is EditText } }
        find<EditText>(R.id.reply_edit).setText("look")
        find<View>(R.id.send_btn).performClick()
        waitFor { toast() == string(com.weibo.xvideo.base.R.string.share_success) }
        // status/share gave the video its Weibo id
        assertTrue(status(lid).get("sid").asString.isNotEmpty())
    }

    /** A finger down and up on the centre of [v], given to the window: the view on top there takes it. */
    private fun tapCentre(v: View) {
        // getLocationInWindow gives the view's top-left corner in window coordinates, and half the
        // width and height is added. For example, a 100x40 view at (10, 600) is tapped at (60,
        // 620).
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val now = android.os.SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The events go to the decor view, not to v, so the window's own hit testing decides
            // which view takes them. Both events share one down time and a meta state of 0.
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
    }

    @Test
    fun theShareButtonAndTheFeedsCameraButtonEachTakeTheirTap() {
        val (_, page) = open("6901", "share or follow", "6902")
        // The feed's root view must be a ViewGroup, and the camera button must be exactly one of
        // its direct children.
        val feed = ContentTestKit.feed(main).view as ViewGroup
        val camera = (0 until feed.childCount).map { feed.getChildAt(it) }.single { it.id == R.id.camera }
        // The camera is tapped only after it is shown, because a view that is not shown is not the
        // one hit at that point.
        waitFor { camera.isShown }
        tapCentre(camera)
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // The camera tap starts MiddleActivity. nextStartedActivity also takes that start off the
        // queue, so the peek below sees only starts made after it.
        assertEquals(MiddleActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tapCentre(page.v(R.id.share))
        waitFor { ContentTestKit.windows().any { it.findViewById<View>(com.weibo.xvideo.base.R.id.share_recycler_view) != null } }
        // The share tap opens the share sheet and starts no activity, which shows the camera
        // button did not take that tap.
        assertEquals(null, shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun reportTheVideo() {
        val (lid, page) = open("6501", "to report", "6502")
        // Report is an item in the share sheet, under the accuse text. Its success shows only as a
        // toast.
        page.v<View>(R.id.share).performClick()
        clickText(string(R.string.accuse))
        waitFor { toast() == string(R.string.accuse_success) }
        // The page still shows the same video after the report.
        assertEquals(lid, page.status.lid)
    }

    /**
     * Null until a toast with a toast_text view has been shown. After that, it returns the newest
     * toast's text.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    @Test
    fun deleteAnOwnVideoLeavesTheFeedOpen() {
        // Another author's video is published first, so the feed still has a video once this one
        // is deleted.
        val other = ContentTestKit.publish("6601", "Ann", "someone else's")
        // The author and the viewer are the same account, 6602, and the share sheet then offers
        // share_delete.
        val (lid, page) = open("6602", "my own", "6602")
        page.v<View>(R.id.share).performClick()
        find<View>(com.weibo.xvideo.base.R.id.share_delete).performClick()
        // The feed counts as moved on once a page for the other video is found showing it.
        waitFor { ContentTestKit.page(main, other).status.lid == other }
        // The raw JSON of the viewer's timeline must no longer contain this lid.
        assertFalse(call("status/timeline/user?cursor=-1&count=20").toString().contains("\"lid\":$lid"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun muteIsKeptForTheNextVideos() {
        val (_, page) = open("6701", "to mute", "6702")
        // The stored flag is set to false first, so the outcome does not depend on earlier state.
        SpUtils.putBoolean("key_is_mute", false)
        page.v<View>(R.id.volume).performClick()
        // With a default of false, only a stored true passes this check.
        assertTrue(SpUtils.getBoolean("key_is_mute", false))
        // While muted, the volume button is shown as selected.
        assertTrue(page.v<View>(R.id.volume).isSelected)
        page.v<View>(R.id.volume).performClick()
        // With a default of true, only a stored false passes this check.
        assertFalse(SpUtils.getBoolean("key_is_mute", true))
    }

    @Test
    fun danmakuShowsTheComments() {
        val lid = ContentTestKit.publish("6801", "Ann", "with danmaku")
        // A comment is posted as the author, so the danmaku has text to show.
        call("comment/create?lid=$lid&comment=first", ContentTestKit.login("6801", "Ann").first)
        XbaseTestKit.signIn("6802")
        // Danmaku starts off, so switching it on from the share sheet is what must make the view
        // visible.
        SpUtils.putBoolean("show_danmaku", false)
        main = ContentTestKit.launch().get()
        val page = ContentTestKit.page(main, lid)
        val danmu = page.v<DanmuTextViewGroup>(R.id.video_danmu_view)
        assertTrue(main is MainActivity)
        page.v<View>(R.id.share).performClick()
        clickText(string(R.string.danmaku))
        // The switch is stored at once, before the view becomes visible.
        assertTrue(SpUtils.getBoolean("show_danmaku", false))
        waitFor { danmu.visibility == View.VISIBLE }
    }
}
