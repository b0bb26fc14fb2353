/*
 * Drives SearchUserActivity end to end. Two users are created and a third is signed in, then
 * "zed93" is submitted through the editor's search action and the test waits on the results
 * adapter. It then taps the single row's follow button and checks that three things agree: the
 * item's following flag, the button's text and the followings the API returns. The controller is
 * kept in a field so that close can take the screen through its lifecycle before the shared kit is
 * closed.
 */
package com.weibo.xvideo.content

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.base.XbaseTestKit
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.ContentTestKit.call
import com.weibo.xvideo.content.ContentTestKit.waitFor
import com.weibo.xvideo.content.module.search.SearchUserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The user search, opened as discovery's search bar opens it. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private var screen: ActivityController<SearchUserActivity>? = null

    @After
    fun close() {
        // "?." skips the lifecycle calls when the test failed before the screen was built; the kit
        // is closed either way.
        screen?.pause()?.stop()?.destroy()
        ContentTestKit.closeAll()
    }

    @Test
    fun searchAUserAndFollowThem() {
        // The second part of the pair is the new user's id, the one the result and the followings
        // must hold.
        val zedId = ContentTestKit.login("9302", "Zed9302").second
        // "Amy9303" does not contain "zed93", so this user must not show up in the results.
        ContentTestKit.login("9303", "Amy9303")
        XbaseTestKit.signIn("9301")
        val app = RuntimeEnvironment.getApplication()
        screen = Robolectric.buildActivity(SearchUserActivity::class.java, Intent(app, SearchUserActivity::class.java)).setup()
        val activity = screen!!.get()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("zed93")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.findViewById<RecyclerView>(R.id.search_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseRecyclerCommonAdapter<User>
        // One row only: Zed matches the query and Amy doesn't.
        waitFor { adapter.dataSize == 1 }
        assertEquals(zedId, adapter.getItem(0).id)

        // Rows are bound after layout, so the first view holder can lag behind the data.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.focus_button).performClick()
        waitFor { adapter.getItem(0).following }
        // the button's word follows its state
        assertEquals(app.getString(R.string.focused), list.findViewHolderForAdapterPosition(0)!!.itemView
                .findViewById<android.widget.TextView>(R.id.focus_text).text.toString())
        // The server's own record, first page of 20, must list Zed as well, not just the screen.
        val followings = call("friendship/followings?cursor=-1&count=20").getAsJsonObject("data").getAsJsonArray("users")
        assertTrue(followings.any { it.asJsonObject.get("id").asString == zedId })
    }
}
