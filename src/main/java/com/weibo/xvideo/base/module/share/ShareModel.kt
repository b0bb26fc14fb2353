/*
 * Holds the content handed to a share channel. The no-argument constructor gives empty strings and
 * no thumbnail bitmap.
 */
package com.weibo.xvideo.base.module.share

import android.graphics.Bitmap

data class ShareModel(
        val title: String,
        val description: String,
        val shareUrl: String,
        val thumbnailUrl: String = "",
        val thumbnail: Bitmap? = null
) {
    constructor() : this("", "", "", "", null)
}
