/*
 * Clickable span with no listener that paints its text white and not underlined, so a click does
 * nothing.
 */
package com.weibo.xvideo.content.util.span

import android.graphics.Color
import android.text.TextPaint

class PlainTextSpan(private val text: String) : ListenerClickSpan(null) {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.WHITE
        ds.isUnderlineText = false
    }
}
