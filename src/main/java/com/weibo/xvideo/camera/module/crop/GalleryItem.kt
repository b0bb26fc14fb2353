/*
 * Fills one grid cell of the gallery with a video cover and its duration text. bindView finds the
 * views and sets the row height. bindModel, reached through bindData, then fills them. Glide loads
 * the cover.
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
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.camera.R

class GalleryItem : Item<GalleryModel> {

    /**
     * Three cells per row after 8dp of spacing; for example, a 1080px screen at 3x density gives
     * (1080 - 24) / 3 = 352px.
     */
    private val itemHeight = (ScreenUtil.getScreenWidth() - PixelUtil.dp2px(8f)) / 3
    private lateinit var imageView: ImageView
    private lateinit var durationView: TextView

    override fun bindData(o: GalleryModel?, i: Int) {
        bindModel(o, i)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_gallery
    }

    /**
     * Must run before bindData, because the views it assigns are lateinit.
     */
    override fun bindView(root: View, adapter: IAdapter<GalleryModel>?) {
        imageView = root.findViewById(R.id.cover)
        durationView = root.findViewById(R.id.duration)
        val layoutParams = root.layoutParams
        layoutParams.height = itemHeight
        root.layoutParams = layoutParams
    }

    fun bindModel(model: GalleryModel?, i: Int) {
        // A null model leaves the cell showing whatever it was last bound to.
        if (model == null) return
        durationView.text = model.getDurationText()
        // FIT_XY stretches the placeholder over the cell, and CENTER_CROP is set only once the
        // real cover has loaded.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        Glide.with(imageView)
                .load(model.filePath)
                .apply(RequestOptions.placeholderOf(R.drawable.default_cover_small))
                .listener(object : RequestListenerImpl<Drawable> {
                    override fun onComplete(resource: Drawable?, target: Target<Drawable>?) {
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                })
                .into(imageView)
    }
}
