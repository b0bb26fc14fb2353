/*
 * Checks BaseRecyclerCommonAdapter inside a real RecyclerView that Robolectric measures and lays
 * out, with every row built by TextItem, which createItem returns for any view type. The first
 * test builds one header, two items, one footer and the load-more row. It checks positions and
 * bound text, then scrolls a pixel at a time so the load-more listener runs through its enable and
 * complete cycle, and ends by removing an item and the footer. The second test checks that a
 * header added after removeHeaders is the view laid out at position 0.
 */
package com.weibo.cd.base.adapter

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseRecyclerCommonAdapterTest {

    /**
     * Finds the row's TextView once in bindView and writes "position:model" in bindData, so an
     * assertion can read both the index and the item. The text field is lateinit, so bindView must
     * run before bindData.
     */
    private class TextItem : Item<String> {
        lateinit var text: TextView
        override fun getLayoutResId() = R.layout.dailog_list_item
        override fun bindView(view: View, adapter: IAdapter<String>) { text = view as TextView }
        override fun bindData(model: String, position: Int) { text.text = "$position:$model" }
    }

    @Test
    fun listWithHeaderFooterAndLoadMore() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        val adapter = object : BaseRecyclerCommonAdapter<String>(recycler) {
            override fun createItem(type: Any) = TextItem()
        }
        var pages = 0
        adapter.setOnLoadMoreListener { pages++ }
        recycler.adapter = adapter
        activity.setContentView(recycler)

        val header = TextView(activity)
        val footer = TextView(activity)
        adapter.addHeader(header)
        adapter.setList(listOf("a", "b"))
        adapter.addFooter(footer)
        adapter.setLoadMoreEnable(true)
        // header, a, b, footer, load-more row
        assertEquals(5, adapter.itemCount)
        assertTrue(adapter.isHeader(0))
        // Index 3 is the footer and index 4 the load-more row, so isFooter is true for the
        // load-more row as well.
        assertTrue(adapter.isFooter(3) && adapter.isFooter(4))
        assertEquals(1, adapter.headerCount)

        // An exact 480x800 measure followed by layout creates the view holders that
        // findViewHolderForAdapterPosition reads below.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 800)
        // Adapter position 2 is the second data row, and its text "1:b" shows that bindData gets
        // the index within the list (1), not the adapter position (2), because the header takes
        // position 0.
        assertEquals("1:b", (recycler.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())

        // The last row is in sight: one page is asked for, and no more until it completes.
        recycler.scrollBy(0, 1)
        // This second scroll must not raise pages, because the first request is still open until
        // setLoadMoreComplete.
        recycler.scrollBy(0, 1)
        assertEquals(1, pages)
        adapter.addList(listOf("c"))
        adapter.setLoadMoreComplete()
        // The last row is still in sight after the completion, so one more pixel asks for the
        // second page.
        recycler.scrollBy(0, 1)
        assertEquals(2, pages)

        // No more pages: scrolling asks for nothing and the row shows the end.
        adapter.setLoadMoreComplete()
        adapter.setLoadMoreEnable(false)
        recycler.scrollBy(0, 1)
        assertEquals(2, pages)
        // Laying out again rebinds the load-more row, so its load_end_layout can be read in the
        // end state.
        recycler.layout(0, 0, 480, 800)
        assertEquals(View.VISIBLE, recycler.findViewById<View>(R.id.load_end_layout).visibility)

        adapter.removeItem("a")
        adapter.removeFooter(footer)
        assertEquals(listOf("b", "c"), adapter.list)
        // Before the removals there were six rows: the header, a, b, c, the footer and the
        // load-more row. Removing a and the footer leaves four, and the load-more row stays while
        // it shows the end.
        assertEquals(4, adapter.itemCount)
    }

    @Test
    fun aHeaderAddedInPlaceOfARemovedOneIsShown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        val adapter = object : BaseRecyclerCommonAdapter<String>(recycler, false) {
            override fun createItem(type: Any) = TextItem()
        }
        recycler.adapter = adapter
        activity.setContentView(recycler)
        // Repeats the 480x800 measure and layout after each header change.
        fun lay() {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 480, 800)
        }
        adapter.addHeader(TextView(activity))
        lay()

        val header = TextView(activity)
        // No layout runs between the removal and the new add, so position 0 must end up holding
        // the new view and not the removed one.
        adapter.removeHeaders()
        adapter.addHeader(header)
        lay()
        assertSame(header, recycler.findViewHolderForAdapterPosition(0)!!.itemView)
    }
}
