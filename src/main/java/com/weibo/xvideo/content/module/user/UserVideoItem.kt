/*
 * Shows a status's video cover as a grid cell sized for three per row and reports taps by adapter
 * position. The cell size is computed once per item from the screen width. Each bind reloads the
 * cover through Glide and rebinds the click.
 */
package com.weibo.xvideo.content.module.user

import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.xvideo.base.util.onDebouncedClick
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status

class UserVideoItem(val onClick: ((Int) -> Unit)?): Item<Status> {

    /**
     * Screen width minus 52dp of spacing, split three ways; e.g. 1080 px with 52dp as 156 px gives
     * 924 / 3 = 308 px.
     */
    private val itemWidth = (ScreenUtil.getScreenWidth() - DensityUtils.dpToPx(52f)) / 3

    /**
     * Fixed 1.37 aspect; 308 * 1.37 = 421.96, truncated to 421 px.
     */
    private val itemHeight = (itemWidth * 1.37f).toInt()

    private lateinit var mImage: ShadowImageView

    private lateinit var layout: View

    override fun bindData(data: Status?, position: Int) {
        bindVideo(data, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_user_video
    }

    override fun bindView(root: View, adapter: IAdapter<Status>?) {
        layout = root
        mImage = root.findViewById(R.id.image)
        // Only the height is fixed; the width fills the parent.
        mImage.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
    }

    fun bindVideo(status: Status?, position: Int) {
        val url = status?.video?.imageUrl
        Glide.with(mImage).load(url).apply(RequestOptions().fitCenter().placeholder(R.drawable.default_video_cover)).into(mImage)
        // Rebound on every bind so the callback gets this row's current position rather than a
        // stale one.
        layout.onDebouncedClick {
            onClick?.invoke(position)
        }
    }

}
