package com.weibo.xvideo.content.module.video

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import com.weibo.xvideo.content.model.Status

/**
 * Pages of a video feed: one [VideoDetailFragment] per status, for the page [pageId] of the list
 * that shows them. [getItem] hands back the page already made for a position.
 */
class VideoListAdapter(fm: FragmentManager, private val pageId: String) : FragmentStatePagerAdapter(fm) {

    /**
     * Holds the same elements, in the same order, that getCount and getItem read.
     */
    private val statuses = ArrayList<Status>()
    private val pages = SparseArray<VideoDetailFragment>()

    /**
     * Replaces the list; returns whether anything changed (always, with [force]), so the caller
     * knows to go back to the first page.
     */
    fun setList(list: List<Status>?, force: Boolean = false): Boolean {
        val items = list ?: emptyList()
        // List equality compares element by element with Status.equals, so an equal list in the
        // same order returns false and keeps the pages as they are.
        if (!force && items == statuses) return false
        statuses.clear()
        statuses.addAll(items)
        notifyDataSetChanged()
        return true
    }

    fun addList(list: List<Status>?) {
        if (list == null || list.isEmpty()) return
        statuses.addAll(list)
        notifyDataSetChanged()
    }

    fun getStatus(position: Int): Status? = statuses.getOrNull(position)

    /** Removes the status; returns its index, or -1 when it was not in the list. */
    fun removeStatus(status: Status): Int {
        val index = statuses.indexOf(status)
        if (index >= 0) {
            statuses.removeAt(index)
            notifyDataSetChanged()
        }
        return index
    }

    /** Puts a newer copy of a status (same lid) in the place of the old one. */
    fun updateStatus(status: Status) {
        val index = statuses.indexOf(status)
        if (index >= 0) {
            statuses[index] = status
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = statuses.size

    /**
     * A new page is made only when none is held for the position, so a page the pager already
     * created is handed back.
     */
    override fun getItem(position: Int): VideoDetailFragment =
            pages[position] ?: VideoDetailFragment.newInstance(statuses[position], pageId)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = super.instantiateItem(container, position) as VideoDetailFragment
        pages.put(position, page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // After a data change a newer page may already sit at this position; only the entry for
        // this very page is dropped.
        if (pages[position] === item) pages.remove(position)
        super.destroyItem(container, position, item)
    }

    /** A page keeps its place while its status stays there; otherwise it is made again. */
    override fun getItemPosition(item: Any): Int {
        val page = item as VideoDetailFragment
        val index = pages.indexOfValue(page)
        val position = if (index >= 0) pages.keyAt(index) else -1
        // A page's key in pages is its position, so it may stay only while the status at that
        // position still equals its own.
        if (position >= 0 && statuses.getOrNull(position) == page.status) {
            return PagerAdapter.POSITION_UNCHANGED
        }
        // Dropping the entry makes getItem build a fresh page for that position instead of
        // returning this one.
        if (position >= 0) pages.remove(position)
        return PagerAdapter.POSITION_NONE
    }
}
