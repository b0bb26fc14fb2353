/*
 * Binds a list of TrackItem entries to RecyclerView rows, each showing a circle-cropped image
 * loaded from its clip path, the clip name, and a highlight when it is the selected row. In
 * TYPE_EFFECT mode an extra undo row sits at adapter position 0 and every list index is shifted by
 * one, while in TYPE_TIME mode rows map straight to list entries. The list and selection setters
 * redraw every row, and the undo setter redraws only row 0.
 */
package com.weibo.xvideo.camera.module.effect

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.view.loading.MaterialProgressBar
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.TrackItem
import com.weibo.xvideo.camera.view.VideoEffectIconView

class VideoEffectAdapter(private val mContext: Context) : RecyclerView.Adapter<VideoEffectAdapter.VideoEffectHolder>() {
    private val mEffectList = arrayListOf<TrackItem>()
    /**
     * -1 means no row is selected; other values are adapter positions, so in effect mode they
     * count the undo row.
     */
    private var mSelectedPosition = -1
    private var mIsUndoEnable = false
    private var mType = TYPE_EFFECT

    /**
     * No notify call here, so the row count and index offset take effect only at the next redraw.
     */
    fun setType(type: Int) {
        mType = type
    }

    /**
     * Takes a list index, not an adapter position; in effect mode adapter position p maps to index
     * p - 1.
     */
    fun getVideoEffect(i: Int) = mEffectList[i]

    /**
     * 更新Item列表
     * @param list List
     */
    fun setVideoEffectList(list: List<TrackItem>) {
        mEffectList.clear()
        mEffectList.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        mSelectedPosition = position
        notifyDataSetChanged()
    }

    fun setUndoEnable(enable: Boolean) {
        mIsUndoEnable = enable
        // Row 0 is the undo row only in effect mode; in time mode this just rebinds the first list
        // entry.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoEffectHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_video_effect,
                parent, false)
        return VideoEffectHolder(view)
    }

    override fun onBindViewHolder(holder: VideoEffectHolder, position: Int) {
        if (position == 0 && mType == TYPE_EFFECT) {
            holder.mEffectIcon.setImageResource(if (mIsUndoEnable) {
                R.drawable.selector_video_effect_undo
            } else {
                R.drawable.effects_button_revoke_disabled
            })
            // Holders are recycled between rows, so the undo row resets the mask, spinner, reload
            // button and highlight that an effect row may have set.
            holder.mEffectIcon.setDrawMaskBitmap(false)
            holder.mEffectLoading.visibility = View.GONE
            holder.mEffectReload.visibility = View.GONE
            holder.mEffectName.text = mContext.getString(R.string.undo)
            holder.mEffectIcon.setHighlight(false)
        } else {
            // Example: in effect mode adapter position 3 reads list index 2; in time mode it reads
            // index 3.
            val effect = mEffectList[position - if (mType == TYPE_EFFECT) {
                1
            } else {
                0
            }]
            holder.mEffectIcon.setVideoEffect(effect)
            // clip!! throws if an entry has no clip, both here and when the name is set.
            Glide.with(holder.mEffectIcon as View)
                    .load(effect.clip!!.path)
                    .apply(RequestOptions.circleCropTransform().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .into(holder.mEffectIcon as ImageView)
            // Default state for a recycled holder; only the selected row below may change it.
            holder.mEffectIcon.setDrawMaskBitmap(true)
            holder.mEffectLoading.visibility = View.GONE
            holder.mEffectReload.visibility = View.GONE
            // The spinner or reload button appears only on the selected row whose entry is also
            // flagged selected; any other layer value keeps the default views.
            if (mSelectedPosition != -1) {
                if (mSelectedPosition == position) {
                    if (effect.selected) {
                        // 1 shows the loading indicator, 2 the reload button
                        when (effect.layer) {
                            1 -> {
                                holder.mEffectIcon.setDrawMaskBitmap(false)
                                holder.mEffectLoading.visibility = View.VISIBLE
                                holder.mEffectReload.visibility = View.GONE
                            }
                            2 -> {
                                holder.mEffectIcon.setDrawMaskBitmap(false)
                                holder.mEffectLoading.visibility = View.GONE
                                holder.mEffectReload.visibility = View.VISIBLE
                            }
                            else -> {}
                        }
                    }
                    holder.mEffectIcon.setHighlight(true)
                } else {
                    holder.mEffectIcon.setHighlight(false)
                }
            } else {
                holder.mEffectIcon.setHighlight(false)
            }
            holder.mEffectName.text = effect.clip!!.name
        }
    }

    override fun getItemCount(): Int {
        // Example: four entries give five rows in effect mode and four in time mode.
        return mEffectList.size + (if (mType == TYPE_EFFECT) {
            1
        } else {
            0
        })
    }

    inner class VideoEffectHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mEffectIcon: VideoEffectIconView = itemView.findViewById(R.id.effect_icon)
        var mEffectLoading: MaterialProgressBar = itemView.findViewById(R.id.effect_loading)
        var mEffectReload: ImageView = itemView.findViewById(R.id.effect_reload)
        var mEffectName: TextView = itemView.findViewById(R.id.effect_name)
    }

    companion object {
        const val TYPE_EFFECT = 0
        const val TYPE_TIME = 1
    }

}
