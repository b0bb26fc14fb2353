/*
 * Callback that a clickable span invokes with the clicked view.
 */
package com.weibo.xvideo.content.util.span

import android.view.View

interface SpanClickListener {

    fun onSpanClick(view: View)
}
