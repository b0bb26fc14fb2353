/*
 * Checks the Banner widget on a Robolectric activity: given three image paths, it shows a looping
 * list and one indicator dot per image, advances by itself and reports clicks by image index. The
 * test reads the banner's inner NestedRecyclerView and indicator row by their ids. It advances the
 * main looper's clock to let the automatic scroll run.
 */
package com.weibo.cd.base.view.banner

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.weibo.cd.base.R
import com.weibo.cd.base.view.recycler.NestedRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun showsTheImagesInALoopThatMovesOnByItselfAndReportsTheImageClicked() {
        val banner = Banner(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(banner, FrameLayout.LayoutParams(300, 150)) })
        val clicks = mutableListOf<Int>()
        banner.setClickListener(object : Banner.IClickListener {
            override fun click(index: Int) { clicks.add(index) }
        })
        banner.setData(arrayListOf("/a.jpg", "/b.jpg", "/c.jpg"))
        looper.idleFor(Duration.ofMillis(200))

        val recycler = banner.findViewById<NestedRecyclerView>(R.id.recycler)
        val manager = recycler.layoutManager as LinearLayoutManager
        val indicators = banner.findViewById<LinearLayout>(R.id.circleIndicator)
        assertEquals(View.VISIBLE, indicators.visibility)
        assertEquals(3, indicators.childCount)
        // The list starts at adapter position 150, and 150 mod 3 is 0, so the first image is the
        // one shown.
        assertEquals(150, manager.findFirstVisibleItemPosition())
        val first = manager.findViewByPosition(150)!!
        assertNotNull(first.findViewById<ImageView>(R.id.item_image).drawable)

        // after 3 s it scrolls on by one; indicator 1 lights up once the scroll settles
        looper.idleFor(Duration.ofMillis(3000))
        // The extra second lets the scroll finish before the fully visible position is read.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(151, manager.findFirstCompletelyVisibleItemPosition())
        val selected = (0 until 3).map { shadowOf((indicators.getChildAt(it) as ImageView).drawable).createdFromResId }
        // The white drawable marks the selected dot, here the second one, and the other two stay
        // gray.
        assertEquals(listOf(R.drawable.gray_radius, R.drawable.white_radius, R.drawable.gray_radius), selected)

        // Position 151 maps to image 151 mod 3 = 1, the index the click listener must receive.
        manager.findViewByPosition(151)!!.performClick()
        assertEquals(listOf(1), clicks)
    }
}
