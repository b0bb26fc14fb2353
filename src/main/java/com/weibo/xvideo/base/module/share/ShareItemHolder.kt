/*
 * Renders one share-grid cell. bindView caches the icon and label views from item_share, and
 * bindData, which needs bindView to have run first, fills them from a ShareMenu's drawable and
 * string resource ids.
 */
package com.weibo.xvideo.base.module.share

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.util.CommonUtils

class ShareItemHolder : Item<ShareMenu> {
    private lateinit var iconView: ImageView
    private lateinit var nameView: TextView

    override fun getLayoutResId(): Int {
        return R.layout.item_share
    }

    override fun bindView(root: View, adapter: IAdapter<ShareMenu>) {
        iconView = root.findViewById(R.id.share_icon)
        nameView = root.findViewById(R.id.share_name)
    }

    override fun bindData(shareItem: ShareMenu, position: Int) {
        iconView.setImageResource(shareItem.shareIcon)
        nameView.text = CommonUtils.getString(shareItem.shareName)
    }
}
