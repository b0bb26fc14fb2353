/*
 * Fills one draft list row with a video draft's text, its cover image loaded from the video file,
 * and a delete button. The rows are set up in order: getLayoutResId gives the layout, bindView
 * caches its views into lateinit fields, and bindData fills them through bindVideoDraft.
 */
package com.weibo.xvideo.content.module.draft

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
import com.weibo.cd.base.view.IconImageView
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.content.R

class DraftItem(private val deleteListener: (view: View, position: Int) -> Unit) : Item<VideoDraft> {
    private lateinit var draftImage: IconImageView
    private lateinit var draftContent: TextView
    private lateinit var deleteDraft: ImageView

    override fun getLayoutResId(): Int {
        return R.layout.item_draft
    }

    /**
     * Must run before bindData, because bindVideoDraft reads these lateinit fields.
     */
    override fun bindView(root: View, adapter: IAdapter<VideoDraft>?) {
        draftContent = root.findViewById(R.id.draft_content)
        draftImage = root.findViewById(R.id.draft_image)
        deleteDraft = root.findViewById(R.id.delete_draft)
    }

    override fun bindData(data: VideoDraft?, position: Int) {
        bindVideoDraft(data, position)
    }

    fun bindVideoDraft(draft: VideoDraft?, position: Int) {
        // For a null draft nothing is touched, so the views keep whatever they showed before.
        draft?.let {
            // Any shareType other than 0 clears the text.
            draftContent.text = if (draft.shareType == 0) draft.message else ""
            // Reset on every bind because an earlier successful load may have left CENTER_CROP.
            draftImage.scaleType = ImageView.ScaleType.FIT_XY
            Glide.with(draftImage).load(draft.videoPath)
                .apply(RequestOptions.placeholderOf(R.drawable.default_cover_small))
                .listener(object : RequestListenerImpl<Drawable> {
                    // The placeholder is stretched; the loaded cover is cropped instead
                    override fun onComplete(resource: Drawable, target: Target<Drawable>) {
                        draftImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }).into(draftImage)
            // The callback gets the position from this bind, not one looked up at click time.
            deleteDraft.setOnClickListener { v -> deleteListener(v, position) }
        }
    }
}
