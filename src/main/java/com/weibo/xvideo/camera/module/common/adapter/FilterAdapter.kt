/*
 * Shows the filters from FilterManager as fixed-width rows, each with a circular Glide icon, a
 * name, a tag badge and a mask on the selected row. The ids of clips whose "new" badge is hidden
 * are read once from SpUtils as a comma-joined string at construction. saveHideFilterNewTag writes
 * that set back, and each bind checks it. Callers change the list with refresh and the selection
 * with setSelectPosition, and both rebind every row.
 */
package com.weibo.xvideo.camera.module.common.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.util.NumberUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.FilterManager
import com.weibo.xvideo.camera.model.MediaClip

/**
 * mItemWidth is rounded to whole pixels and set as each row's width on every bind, e.g. 72.5f
 * becomes 73.
 */
class FilterAdapter(private val mItemWidth: Float) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
    /**
     * This is the adapter position that gets the selected state and the mask. It starts at 0, so
     * the first row is selected until setSelectPosition is called.
     */
    private var mSelectPosition = 0

    private var mFilters: List<MediaClip?>

    /**
     * Every bind and every save reads this list. saveHideFilterNewTag adds an id only if it is
     * absent.
     */
    private val mHideFilterNewTagIds = ArrayList<Int>()

    init {
        mFilters = FilterManager.filters
        val filterIdsStr = SpUtils.getString(KEY_HIDE_FILTER_NEW_TAG_IDS)
        // dropLastWhile removes only trailing empty pieces, so a stored "3,17," gives "3" and
        // "17", and a stored empty string gives no ids.
        val filterIds = filterIdsStr.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        for (filterId in filterIds) {
            // Empty middle pieces and pieces with any non-digit, such as "-4" or "x", are skipped,
            // so "3,,x,17" yields [3, 17].
            if (TextUtils.isEmpty(filterId) || !TextUtils.isDigitsOnly(filterId)) {
                continue
            }
            mHideFilterNewTagIds.add(NumberUtils.parseInt(filterId))
        }
    }

    /** Takes FilterManager's list again (with the server's filters once they are loaded). */
    fun refresh() {
        mFilters = FilterManager.filters
        notifyDataSetChanged()
    }

    fun setSelectPosition(position: Int) {
        mSelectPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val context = parent.context
        val itemView = UIHelper.inflate<View>(context, R.layout.vw_camera_filter_item, parent, false)
        return FilterViewHolder(itemView)
    }

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFilterLayout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.filter_item_layout)
        var mFilterIconView: ImageView = itemView.findViewById<ImageView>(R.id.filter_icon)
        var mFilterNameView: TextView = itemView.findViewById<TextView>(R.id.filter_name)
        var mFilterMaskView: ImageView = itemView.findViewById<ImageView>(R.id.filter_mask)
        var mFilterNewView: ImageView = itemView.findViewById<ImageView>(R.id.filter_new)
    }

    override fun getItemCount(): Int {
        return mFilters.size
    }

    override fun onBindViewHolder(filterViewHolder: FilterViewHolder, position: Int) {
        val mediaClip = mFilters[position]
        // Filter metadata is looked up by the clip's id, which also keys the hidden new-tag list;
        // a null list entry throws here.
        val filterResponse = FilterManager.findFilterResponse(mediaClip!!.id)
        if (filterResponse != null) {
            // A tag type of "1" shows the new badge only when the clip id is not hidden. A hidden
            // "1" matches none of the later branches and ends in the else, which clears the badge.
            if ("1" == filterResponse.tagType && !isHideFilterNewTag(mediaClip)) {
                filterViewHolder.mFilterNewView.setImageResource(R.drawable.edit_filter_icon_new)
            } else if ("2" == filterResponse.tagType) {
                filterViewHolder.mFilterNewView.setImageResource(R.drawable.edit_filter_icon_hot)
            } else if ("3" == filterResponse.tagType) {
                filterViewHolder.mFilterNewView.setImageResource(R.drawable.edit_filter_icon_recommed)
            } else {
                // Clearing with resource 0 removes a badge left on a recycled holder by an earlier
                // bind.
                filterViewHolder.mFilterNewView.setImageResource(0)
            }
        } else {
            // A filter with no metadata gets no badge, and any old image on the reused view is
            // cleared.
            filterViewHolder.mFilterNewView.setImageResource(0)
        }
        // The layout params are replaced on every bind, so each row takes the rounded mItemWidth
        // and wraps its content height.
        filterViewHolder.mFilterLayout
                .layoutParams = RecyclerView.LayoutParams(Math.round(mItemWidth), ViewGroup.LayoutParams.WRAP_CONTENT)
        Glide.with(filterViewHolder.mFilterIconView)
                .load(mediaClip.path)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.defaultpics_filter_200))
                .into(filterViewHolder.mFilterIconView)
        filterViewHolder.mFilterNameView.text = mediaClip.name
        // Both branches set both the selected state and the mask, so a recycled holder never keeps
        // an earlier row's selection.
        if (mSelectPosition == position) {
            filterViewHolder.mFilterLayout.isSelected = true
            filterViewHolder.mFilterMaskView.visibility = View.VISIBLE
        } else {
            filterViewHolder.mFilterLayout.isSelected = false
            filterViewHolder.mFilterMaskView.visibility = View.GONE
        }
    }

    /**
     * This returns the same list reference the adapter binds from, so it changes when refresh
     * runs.
     */
    val filters: List<MediaClip?>
        get() = mFilters

    /**
     * Adds the clip's id once and rewrites the whole comma-joined list, e.g. [3, 17]
     * becomes "3,17". The row is not rebound here, so the badge stays until the next bind.
     */
    fun saveHideFilterNewTag(mediaClip: MediaClip?) {
        if (mediaClip == null) {
            return
        }
        val id = mediaClip.id
        if (!mHideFilterNewTagIds.contains(id)) {
            mHideFilterNewTagIds.add(id)
        }
        val sb = StringBuilder()
        // A comma goes after every id but the last, so one id gives "3" with no comma.
        run {
            var i = 0
            val size = mHideFilterNewTagIds.size
            while (i < size) {
                val integer = mHideFilterNewTagIds[i]
                sb.append(integer)
                if (i < mHideFilterNewTagIds.size - 1) {
                    sb.append(",")
                }
                ++i
            }
        }
        SpUtils.putString(KEY_HIDE_FILTER_NEW_TAG_IDS, sb.toString())
    }

    /**
     * This returns true only when the clip's id is in the list loaded at construction or added by
     * saveHideFilterNewTag.
     */
    private fun isHideFilterNewTag(mediaClip: MediaClip): Boolean {
        val id = mediaClip.id
        return if (mHideFilterNewTagIds.contains(id)) {
            true
        } else {
            false
        }
    }

    companion object {
        /**
         * The SpUtils key for the comma-joined hidden-badge ids. The constructor reads it, and
         * saveHideFilterNewTag writes it.
         */
        private val KEY_HIDE_FILTER_NEW_TAG_IDS = "key_hide_filter_new_tag_ids"
    }
}
