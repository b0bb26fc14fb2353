/*
 * Checks that ScrollableLayout, with a 200 px header above a list, takes upward drags for its own
 * scroll first. It passes them to the list only once the header has scrolled off, down to the 50
 * px scroll padding. The list is set as the current scrollable view, and the scroll listener's
 * pairs of current and maximum scroll are recorded.
 */
package com.weibo.cd.base.view.scrollable

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.weibo.cd.base.view.Finger
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScrollableLayoutTest {

    @Test
    fun theListScrollsTheHeaderAwayFirstDownToItsPaddingThenItself() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerViewEx(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 30
                override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                    object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 50 }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
        }
        val layout = ScrollableLayout(activity).apply {
            addView(View(activity), LinearLayout.LayoutParams(-1, 200))
            addView(list, LinearLayout.LayoutParams(-1, -1))
            currentScrollableView = list
            setScrollPaddingTop(50)
        }
        val scrolls = mutableListOf<Pair<Int, Int>>()
        layout.setOnScrollListener(object : ScrollableLayout.OnScrollListener {
            override fun onScroll(currentY: Int, maxY: Int) { scrolls.add(currentY to maxY) }
        })
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        // The list is sized to its parent's height less the 50 px padding, so the layout's maximum
        // scroll is 200 - 50 = 150.
        assertEquals((layout.parent as View).height - 50, list.height)

        val x = layout.width / 2f
        Finger(layout, x).down(350f).move(250f).up()
        assertEquals(0, list.computeVerticalScrollOffset())
        // The 100 px drag moves only the layout, by some amount under its 150 maximum, and the
        // list stays at its top.
        assertTrue(layout.scrollY in 1..149)

        Finger(layout, x).down(350f).move(100f).up()
        // A 250 px drag is more than what remains of the 150, so the layout stops at 150 and the
        // rest of the drag scrolls the list.
        assertEquals(150, layout.scrollY)
        assertTrue(list.computeVerticalScrollOffset() > 0)
        assertEquals(150 to 150, scrolls.last())
    }
}
