/*
 * Checks that RecyclerViewEx reports row clicks and long clicks with the adapter position, and
 * passes itself and the clicked row view to the click listener. The list holds five text rows 40
 * px high. After the layout pass the listeners are attached, and rows are taken from the layout
 * manager and clicked directly.
 */
package com.weibo.cd.base.view.recycler

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecyclerViewExTest {

    @Test
    fun itemClicksAndLongClicksReportTheAdapterPosition() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerViewEx(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 5
            override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 40 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "row $position"
            }
        }
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()

        // set once the rows are already on screen
        val clicks = mutableListOf<Pair<Int, View>>()
        list.setOnItemClickListener { parent, position, v -> assertSame(list, parent); clicks.add(position to v) }
        // The long-click listener's return value becomes performLongClick's result: true only for
        // row 3, so row 1 below returns false.
        list.setOnItemLongClickListener { _, position, _ -> position == 3 }

        val row2 = list.layoutManager!!.findViewByPosition(2)!!
        row2.performClick()
        // One click gives exactly one entry, holding position 2 and the very row view that was
        // clicked.
        assertEquals(listOf(2 to row2), clicks)
        assertTrue(list.layoutManager!!.findViewByPosition(3)!!.performLongClick())
        assertFalse(list.layoutManager!!.findViewByPosition(1)!!.performLongClick())
    }
}
