/*
 * Clickable span that keeps a cleaned copy of its text. For TYPE_PLAIN it draws bold, in white or
 * gray depending on the highlighted flag; any other type falls back to the parent's gray style.
 */
package com.weibo.xvideo.content.util.span

import android.graphics.Color
import android.text.TextPaint

class TrimmedTextSpan(text: String, private val type: Int, listener: SpanClickListener?) : ListenerClickSpan(listener) {

    companion object {
        const val TYPE_PLAIN = 1
    }

    private var highlighted = false
    private var text: String

    init {
        this.text = replaceSpecialCharacter(text)
        // Trimming runs after the replacement, so characters turned into spaces at either end are
        // dropped too; the predicate also strips every character up to ' ', including control
        // characters.
        this.text = this.text.trim { it <= ' ' }
    }

    // Characters in the range U+0080..U+00FF are replaced by spaces
    private fun replaceSpecialCharacter(text: String): String {
        val cArr = text.toCharArray()
        for (i in cArr.indices) {
            if (cArr[i] >= '\u0080' && cArr[i] <= '\u00FF') {
                cArr[i] = ' '
            }
        }
        return String(cArr)
    }

    override fun updateDrawState(ds: TextPaint) {
        if (type == TYPE_PLAIN) {
            if (highlighted) {
                ds.color = 0xFF9D9D9D.toInt()
            } else {
                ds.color = Color.WHITE
            }
            ds.isUnderlineText = false
            ds.isFakeBoldText = true
        } else {
            super.updateDrawState(ds)
        }
    }
}
