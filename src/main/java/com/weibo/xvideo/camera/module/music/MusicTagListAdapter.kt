/*
 * Shows music tags as ViewPager pages of up to eight tags each, every page a four-column grid of
 * icons with names. setMusicTags replaces the tag list, drops the cached page views and refreshes
 * the pager. instantiateItem builds a page's grid once, stores it in mViews by position and reuses
 * it afterwards, while destroyItem only detaches it. Tapping a tag opens MusicListActivity with
 * that tag and the camera flag, and records a tracker event. Each grid cell loads two images and
 * combines them into a pressed-state icon.
 */
package com.weibo.xvideo.camera.module.music

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.MusicTag
import java.io.Serializable

class MusicTagListAdapter(private val mContext: Context, private val mIsFromCamera: Boolean) : PagerAdapter() {

    /**
     * Page views keyed by pager position; they survive destroyItem so a revisited page reuses its
     * grid, and only setMusicTags clears them.
     */
    private val mViews = SparseArray<View>()
    private val mMusicTags = ArrayList<MusicTag>()

    fun setMusicTags(tagList: List<MusicTag>?) {
        mMusicTags.clear()
        // Cached pages hold slices of the old list, so they are dropped together with it.
        mViews.clear()
        if (null != tagList) {
            mMusicTags.addAll(tagList)
        }
        notifyDataSetChanged()
    }

    // Each page holds up to 8 tags
    override fun getCount(): Int {
        // Rounds up so a partial last page still counts, e.g. 17 tags give 17 / 8 = 2.125, ceil 3
        // pages; 0 tags give 0 pages.
        return Math.round(Math.ceil((mMusicTags.size * 1f / 8).toDouble())).toInt()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var gridView: View? = mViews[position]
        if (gridView == null) {
            gridView = UIHelper.inflate(mContext, R.layout.vw_music_tag_grid)

            val tagGrid = gridView!!.findViewById<RecyclerViewEx>(R.id.tag_grid)
            val layoutManager = GridLayoutManager(mContext, 4)
            tagGrid.setLayoutManager(layoutManager)
            val adapter = MusicTagAdapter(mContext)
            // Copies this page's slice, e.g. position 2 with 17 tags takes subList(16, 17), one
            // tag; the copy keeps the page independent of later changes to mMusicTags.
            val tags = ArrayList(mMusicTags.subList(position * 8,
                    Math.min((position + 1) * 8, mMusicTags.size)))
            adapter.setMusicTags(tags)
            tagGrid.adapter = adapter
            tagGrid.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView, i: Int, view: View) {
                    val intent = Intent(mContext, MusicListActivity::class.java)
                    // i is the index within this page's grid, so it indexes the page slice, not
                    // the full tag list.
                    intent.putExtra("key_tag", tags[i] as Serializable)
                    intent.putExtra("key_is_from_camera", mIsFromCamera)
                    mContext.startActivity(intent)
                    ActionTracker.onEvent("1019", "217", mapOf("tag" to tags[i].id))
                }
            })

            mViews.append(position, gridView)
        }

        // The view itself is the page key, which isViewFromObject matches by identity.
        container.addView(gridView)
        return gridView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the cached view for the position instead of the passed object; the view stays in
        // mViews for reuse.
        container.removeView(mViews[position])
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    inner class MusicTagAdapter(private val mContext: Context) : RecyclerView.Adapter<MusicTagAdapter.MyViewHolder>() {

        private val mMusicTags = ArrayList<MusicTag>()

        fun setMusicTags(tagList: List<MusicTag>) {
            mMusicTags.clear()
            mMusicTags.addAll(tagList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
            return MyViewHolder(UIHelper.inflate(mContext, R.layout.vw_music_tag_item))
        }

        override fun onBindViewHolder(viewHolder: MyViewHolder, i: Int) {
            val tag = mMusicTags[i]
            // Load both icons, then combine them into a pressed/unpressed selector
            Glide.with(mContext).load(tag.cover).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                    Glide.with(mContext)
                            .load(tag.coverDefault)
                            .into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(normalDrawable: Drawable, transition: Transition<in Drawable>?) {
                                    val selector = StateListDrawable()
                                    // StateListDrawable uses the first state that matches, so the
                                    // pressed entry goes first and shows cover, while the
                                    // not-pressed entry shows coverDefault.
                                    selector.addState(intArrayOf(android.R.attr.state_pressed), drawable)
                                    selector.addState(intArrayOf(-android.R.attr.state_pressed), normalDrawable)
                                    viewHolder.mIconView.setImageDrawable(selector)
                                }
                            })
                }
            })
            // The name is set at once, independent of the image loads.
            viewHolder.mNameView.text = tag.name
        }

        override fun getItemCount(): Int {
            return mMusicTags.size
        }

        inner class MyViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both views are looked up once per holder and reused on every bind.
             */
            var mIconView: ImageView = view.findViewById(R.id.icon)
            var mNameView: TextView = view.findViewById(R.id.name)

        }
    }

}
