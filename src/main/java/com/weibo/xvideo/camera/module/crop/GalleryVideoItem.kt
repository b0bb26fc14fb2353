/*
 * Binds one video to a square grid cell showing its thumbnail and formatted duration. bindView
 * must run before bindData because it assigns the lateinit views and sets the cell height.
 * bindVideo shows a centered placeholder over the default background while Glide loads the video
 * thumbnail at cell size. onComplete then switches to centre-crop and drops the background.
 */
package com.weibo.xvideo.camera.module.crop

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.cd.base.glide.RequestListenerImplDefaults
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.IconImageView
import com.weibo.xvideo.camera.R

class GalleryVideoItem : Item<GalleryVideo> {

    private lateinit var mImage: IconImageView

    private lateinit var mDuration: TextView

    // Square cell size for a three-column grid
    private val cellSize: Int = (ScreenUtil.getScreenWidth() -
        DensityUtils.dpToPx(8f)) / 3

    override fun bindData(data: GalleryVideo?, position: Int) {
        bindVideo(data, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_gallery
    }

    override fun bindView(root: View, adapter: IAdapter<GalleryVideo>) {
        mImage = root.findViewById(R.id.cover)
        mDuration = root.findViewById(R.id.duration)

        // Only the height is forced here, and the width comes from the grid layout, so the cell is
        // square only when both resolve to the same value.
        val layoutParams = root.layoutParams
        layoutParams.height = cellSize
        root.layoutParams = layoutParams
    }

    fun bindVideo(video: GalleryVideo?, position: Int) {
        video ?: return

        mDuration.text = video.formatDuration()

        // CENTER_INSIDE keeps the placeholder icon at its own size instead of stretching it.
        // onComplete switches to CENTER_CROP for the real thumbnail.
        mImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
        mImage.setBackgroundResource(R.color.list_item_default_bg)
        Glide.with(mImage)
            .load(video.getFilePath())
            .listener(object : RequestListenerImpl<Drawable> {
                    override fun onFailed(e: GlideException?) {}

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean =
                            RequestListenerImplDefaults.defaultOnLoadFailed(this, e, model, target, isFirstResource)

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean =
                            RequestListenerImplDefaults.defaultOnResourceReady(this, resource, model, target, dataSource, isFirstResource)

                override fun onComplete(p: Drawable?, target: Target<Drawable>?) {
                    mImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    mImage.setBackground(null)
                }
            })
            .apply(RequestOptions.placeholderOf(R.drawable.icon_default).override(cellSize, cellSize))
            .into(mImage)
    }
}
