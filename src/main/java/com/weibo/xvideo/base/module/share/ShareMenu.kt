/*
 * Describes one share-grid entry by its drawable and string resource ids, plus the type code that
 * ShareDialog.onItemClick dispatches on.
 */
package com.weibo.xvideo.base.module.share

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

data class ShareMenu(@DrawableRes val shareIcon: Int,
                     @StringRes val shareName: Int,
                     val type: Int) {
    companion object
}
