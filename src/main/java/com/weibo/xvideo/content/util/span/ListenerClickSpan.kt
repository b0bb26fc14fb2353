/*
 * Base clickable span that paints its text a fixed gray without underline and forwards clicks to
 * an optional listener; with a null listener a click does nothing.
 */
package com.weibo.xvideo.content.util.span

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class ListenerClickSpan(listener: SpanClickListener?) : ClickableSpan() {

    private var listener: SpanClickListener? = listener

    override fun updateDrawState(ds: TextPaint) {
        ds.color = 0xFF9D9D9D.toInt()
        ds.isUnderlineText = false
    }

    override fun onClick(view: View) {
        listener?.onSpanClick(view)
    }
}
