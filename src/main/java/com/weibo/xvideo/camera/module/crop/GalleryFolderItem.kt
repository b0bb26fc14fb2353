/*
 * Binds one gallery folder to a list row showing its name, its video count and a cover image.
 * Views are looked up once in bindView, so bindView must run before bindData, and bindData hands
 * off to bindFolder. The cover is the first video's file loaded by Glide over a placeholder
 * background, and the listener removes that background in onComplete. A folder with no videos gets
 * its cover request cleared instead.
 */
package com.weibo.xvideo.camera.module.crop

import android.graphics.drawable.Drawable
import android.view.View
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
import com.weibo.cd.base.view.IconImageView
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.camera.R

class GalleryFolderItem : Item<GalleryFolder> {

    /**
     * The three lateinit views are assigned only in bindView, so binding data before bindView
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var cover: IconImageView

    private lateinit var name: TextView

    private lateinit var count: TextView

    override fun bindData(data: GalleryFolder?, position: Int) {
        bindFolder(data, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_gallery_folder
    }

    override fun bindView(root: View, adapter: IAdapter<GalleryFolder>) {
        cover = root.findViewById(R.id.cover)
        name = root.findViewById(R.id.name)
        count = root.findViewById(R.id.count)
    }

    fun bindFolder(folder: GalleryFolder?, position: Int) {
        // A null folder returns early and leaves the views showing whatever was last bound to
        // them.
        folder ?: return

        name.text = folder.name
        count.text = folder.count.toString()

        // The default background is set again on every bind, so a reused row shows a neutral fill
        // until its new cover arrives.
        cover.setBackgroundResource(R.color.list_item_default_bg)
        // Only the first video supplies the cover, and the !! below relies on this check having
        // passed.
        if (CommonUtils.isNotEmpty(folder.videos)) {
            Glide.with(cover)
                .load(folder.videos!![0].getFilePath())
                .listener(object : RequestListenerImpl<Drawable> {
                    override fun onFailed(e: GlideException?) {}

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean =
                            RequestListenerImplDefaults.defaultOnLoadFailed(this, e, model, target, isFirstResource)

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean =
                            RequestListenerImplDefaults.defaultOnResourceReady(this, resource, model, target, dataSource, isFirstResource)

                    // Drop the placeholder background once the cover has loaded
                    override fun onComplete(p: Drawable?, target: Target<Drawable>?) {
                        cover.setBackground(null)
                    }
                })
                .apply(RequestOptions().override(
                    Target.SIZE_ORIGINAL,
                    Target.SIZE_ORIGINAL
                ))
                .into(cover)
        } else {
            // Clearing cancels any pending load and removes the image, so a reused row does not
            // keep another folder's cover.
            Glide.with(cover).clear(cover)
        }
    }
}
