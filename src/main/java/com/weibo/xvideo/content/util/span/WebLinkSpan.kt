/*
 * Clickable span that hands its text to WebViewActivity.start on click and skips empty text; it
 * has no listener, so onClick is overridden instead.
 */
package com.weibo.xvideo.content.util.span

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.weibo.xvideo.content.module.WebViewActivity

class WebLinkSpan(private val context: Context, private val text: String) : ListenerClickSpan(null) {

    override fun onClick(view: View) {
        if (!TextUtils.isEmpty(text)) {
            WebViewActivity.start(context, text)
        }
    }
}
