/*
 * Drives VerticalViewPager and BounceBackVerticalViewPager with simulated finger drags and checks
 * paging, page placement, nesting inside SwipeRefreshLayout and the bounce at the last page. Each
 * test builds a pager over text pages and shows it so it is laid out. It then drags with the
 * Finger helper, idles the main looper and calls computeScroll so the settle scroll is applied
 * before positions are read.
 */
package com.weibo.cd.base.view

import android.app.Activity
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.view.bounce.BounceBackVerticalViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerticalViewPagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each page object is the TextView itself, so isViewFromObject compares by identity and
     * destroyItem can cast the object back to a View to remove it.
     */
    private fun pages(count: Int) = object : PagerAdapter() {
        override fun getCount() = count
        override fun isViewFromObject(view: View, obj: Any) = view === obj
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            TextView(container.context).apply { text = "page $position"; container.addView(this) }
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }

    /**
     * Idling the main looper after setContentView lets layout run, so the width and height that
     * the drags are scaled by are non-zero.
     */
    private fun <T : View> show(view: T): T {
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun aShortUpwardDragPastTheMinOffsetTurnsToTheNextPage() {
        // With a minimum page offset of 0.2, a drag from 0.8h to 0.4h, about 0.4 of the height, is
        // enough to turn the page here.
        val pager = show(VerticalViewPager(activity).apply { adapter = pages(3); setMinPageOffset(0.2f) })
        val h = pager.height.toFloat()
        val selected = mutableListOf<Int>()
        pager.addOnPageChangeListener(object : VerticalViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {}
            override fun onPageSelected(position: Int) { selected.add(position) }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // 40% of the height, less the paging slop: short of ViewPager's own 60%
        drag(pager, pager.width / 2f, h * 0.8f, h * 0.4f)

        assertEquals(1, pager.currentItem)
        assertEquals(listOf(1), selected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pager.computeScroll()
        // the first page now lies right above the view, not beside it
        val page0 = (0 until pager.childCount).map { pager.getChildAt(it) as TextView }.first { it.text == "page 0" }
        assertEquals(0f, page0.left + page0.translationX - pager.scrollX, 1f)
        assertEquals(-h, page0.translationY, 1f)
        // From page 1 the pager can still scroll up toward page 0, but reports no horizontal
        // scrolling.
        assertTrue(pager.canScrollVertically(-1))
        assertFalse(pager.canScrollHorizontally(-1))
    }

    @Test
    fun aSwipeRefreshAroundThePagerRefreshesOnlyFromTheFirstPage() {
        val pager = VerticalViewPager(activity).apply { adapter = pages(3) }
        val refresh = show(SwipeRefreshLayout(activity).apply { addView(pager) })
        var refreshes = 0
        refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() { refreshes++ }
        })
        val h = refresh.height.toFloat()

        // On page 1 the downward drag is taken by the pager, which moves to page 0, so the refresh
        // layout does not start refreshing.
        pager.setCurrentItem(1, false)
        drag(refresh, refresh.width / 2f, h * 0.1f, h * 0.9f)
        assertEquals(0, pager.currentItem)
        assertFalse(refresh.isRefreshing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pager.computeScroll()

        // The same drag again, now on the first page, is left to the refresh layout and starts a
        // refresh.
        drag(refresh, refresh.width / 2f, h * 0.1f, h * 0.9f)
        assertTrue(refresh.isRefreshing)
        animationEnded(refresh.getChildAt(1)) // the spinner has come down
        assertEquals(1, refreshes)
    }

    @Test
    fun theLastPageBouncesBackWhenPulledFurther() {
        // Two pages with the last one selected; the one-second idle lets the move to page 1 settle
        // before the drag.
        val pager = show(BounceBackVerticalViewPager(activity).apply { adapter = pages(2); currentItem = 1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val h = pager.height.toFloat()
        // the decorator moves the whole pager up while it is pulled past the end, then back
        val finger = Finger(pager, pager.width / 2f).down(h * 0.8f).move(h * 0.4f)
        assertTrue(pager.translationY < 0f)
        finger.up()
        // Two seconds after the finger lifts, the pager is still on page 1 and its translationY is
        // back at 0 within half a pixel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, pager.currentItem)
        assertEquals(0f, pager.translationY, 0.5f)
    }
}
