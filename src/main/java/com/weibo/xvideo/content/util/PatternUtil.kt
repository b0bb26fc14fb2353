/*
 * Turns status text into clickable spans by scanning it once from left to right with a small state
 * machine. linkify first replaces emotions. It then hands each char to the handler of the current
 * state, which is held in one StateData: idle, mention, topic, URL, URL with a dot, or brackets.
 * Handlers close the pending token by attaching an AtClickSpan, a TopicClickSpan, a WebClickSpan
 * with a link icon, or a BaseClickSpan, and then choose the next state. A shared stack saves an
 * open topic while a bracket inside it is scanned, so the topic can resume after ']'.
 */
package com.weibo.xvideo.content.util

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Spannable
import com.weibo.cd.base.util.PixelUtil
import com.weibo.xvideo.base.util.getStringById
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.emotion.EmotionUtil
import com.weibo.xvideo.content.util.span.AtClickSpan
import com.weibo.xvideo.content.util.span.BaseClickSpan
import com.weibo.xvideo.content.util.span.LinkImageSpan
import com.weibo.xvideo.content.util.span.SpanClickListener
import com.weibo.xvideo.content.util.span.TopicClickSpan
import com.weibo.xvideo.content.util.span.WebClickSpan
import java.util.Stack

object PatternUtil {
    private var spanModeEnabled = false
    private var spanMode = 0
    /**
     * Emotion size in dp, converted to pixels on each linkify call.
     */
    private var emotionSize = 15
    /**
     * Only ever holds saved topic states (5), pushed when '[' opens inside a topic. It is cleared
     * at the start of each linkify call.
     */
    private val stateStack = Stack<StateData>()

    fun linkify(ctx: Context, spannable: Spannable, listener: SpanClickListener?) {
        // AtClickSpan gets mode 1 only when spanModeEnabled is set.
        spanMode = if (spanModeEnabled) 1 else 0
        EmotionUtil.replaceEmotions(ctx, spannable, PixelUtil.dpToPx(emotionSize))
        if (stateStack.size != 0)
            stateStack.clear()

        val data = StateData()
        var i = 0
        while (i < spannable.length) {
            val c = spannable[i]
            when (data.state) {
                1 -> {
                    i = onStateIdle(spannable, data, i, c, listener)
                }
                4 -> {
                    onStateMention(spannable, data, i, c, listener)
                }
                5 -> {
                    onStateTopic(spannable, data, i, c)
                }
                6 -> {
                    i = onStateUrl(spannable, data, i, c)
                }
                7 -> {
                    i = onStateLink(ctx, spannable, data, i, c)
                }
                8 -> {
                    onStateBracket(spannable, data, i, c, listener)
                }
            }
            ++i
        }
        // Tokens still open at the end are closed here. A mention is closed unless its '@' is the
        // last char: for "hi @bob", the '@' is at 3 and the span is [3,7) for "bob". A dotted URL
        // is closed unless it began exactly ten chars before the end. Open topics, dot-less URLs
        // and brackets get no span.
        if (data.state == 4 && data.start != spannable.length - 1) {
            data.end = spannable.length
            applyAtSpan(spannable, data.start, data.end, listener)
        } else if (data.state == 7 && data.start != spannable.length - 10) {
            data.end = spannable.length
            applyWebSpan(ctx, spannable, data.start, data.end)
        }
    }

    /**
     * Returns the cursor, moved forward over an http(s) scheme when one starts here.
     */
    private fun onStateIdle(spannable: Spannable, data: StateData, pos: Int, c: Char, listener: SpanClickListener?): Int {
        var cursor = pos
        if (c == '@') {
            data.state = 4
            data.start = cursor
        } else if (c == '[') {
            data.state = 8
            data.start = cursor
        } else if (c == '#') {
            data.state = 5
            data.start = cursor
        } else {
            val pattern = matchScheme(spannable, cursor, c)
            if (pattern > -1) {
                data.state = 6
                data.start = cursor
                cursor += pattern - 1
            }
        }
        listener?.let {
            // A zero-width span at the cursor; a point span, as an editable drops zero-width
            // EXCLUSIVE_EXCLUSIVE ones.
            spannable.setSpan(BaseClickSpan(it), cursor, cursor, Spannable.SPAN_POINT_POINT)
        }
        return cursor
    }

    /**
     * Any token start, a space or punctuation ends the mention. It becomes a span only if at least
     * one char follows the '@', so a lone '@' is dropped. A scheme start here switches state
     * without skipping the scheme chars, which are URL chars anyway.
     */
    private fun onStateMention(spannable: Spannable, data: StateData, pos: Int, c: Char, listener: SpanClickListener?) {
        when {
            c == '@' -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    applyAtSpan(spannable, data.start, data.end, listener)
                }
                data.state = 4
                data.start = pos
            }
            c == '[' -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    applyAtSpan(spannable, data.start, data.end, listener)
                }
                data.state = 8
                data.start = pos
            }
            c == '#' -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    applyAtSpan(spannable, data.start, data.end, listener)
                }
                data.state = 5
                data.start = pos
            }
            c == ' ' || isPunctuation(c) -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    applyAtSpan(spannable, data.start, data.end, listener)
                }
                data.state = 1
                data.start = pos
            }
            else -> {
                val idle = matchScheme(spannable, pos, c)
                if (idle > -1) {
                    if (data.start + 1 != pos) {
                        data.end = pos
                        applyAtSpan(spannable, data.start, data.end, listener)
                    }
                    data.state = 6
                    data.start = pos
                }
            }
        }
    }

    /**
     * A '@' leaves the topic without any span. A URL start switches to state 6 without skipping
     * the scheme.
     */
    private fun onStateTopic(spannable: Spannable, data: StateData, pos: Int, c: Char) {
        when (c) {
            '@' -> {
                data.state = 4
                data.start = pos
            }
            '#' -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    // For "#abc#", the span covers [0,5), both '#' included, with the text "abc".
                    applyTopicSpan(spannable, data.start, data.end)
                    data.state = 1
                    data.start = pos
                } else {
                    // An empty "##" restarts the topic at the second '#'.
                    data.state = 5
                    data.start = pos
                }
            }
            '[' -> {
                // Saves the open topic with its original start, so that ']' or '#' in
                // onStateBracket can resume or close it.
                val next = StateData()
                next.state = 5
                next.start = data.start
                stateStack.push(next)
                data.state = 8
                data.start = pos
            }
            else -> {
                val type = matchScheme(spannable, pos, c)
                if (type > -1) {
                    data.state = 6
                    data.start = pos
                }
            }
        }
    }

    /**
     * Stays in state 6 over URL chars and moves to 7 at a '.'. A non-URL char that starts no other
     * token leaves the state as it is, so a URL without a dot never gets a span.
     */
    private fun onStateUrl(spannable: Spannable, data: StateData, pos: Int, c: Char): Int {
        var cursor = pos
        if (isUrlChar(c)) {
            if (c == '.' && data.start + 1 != cursor) {
                data.state = 7
            }
        } else {
            if (c == '@') {
                data.state = 4
                data.start = cursor
            } else if (c == '[') {
                data.state = 8
                data.start = cursor
            } else if (c == '#') {
                data.state = 5
                data.start = cursor
            } else {
                val pattern = matchScheme(spannable, cursor, c)
                if (pattern > -1) {
                    data.state = 6
                    data.start = cursor
                    cursor += pattern - 1
                }
            }
        }
        return cursor
    }

    private fun onStateLink(context: Context, spannable: Spannable, data: StateData, pos: Int, c: Char): Int {
        var cursor = pos
        if (!isUrlChar(c)) {
            if (data.start + 10 <= cursor) {
                data.end = cursor
                applyWebSpan(context, spannable, data.start, data.end)
                data.state = 1
                data.start = cursor
            }
            if (c == '@') {
                data.state = 4
                data.start = cursor
            } else if (c == '[') {
                data.state = 8
                data.start = cursor
            } else if (c == '#') {
                data.state = 5
                data.start = cursor
            } else {
                val pattern = matchScheme(spannable, cursor, c)
                if (pattern > -1) {
                    data.state = 6
                    data.start = cursor
                    cursor += pattern - 1
                }
            }
        }
        return cursor
    }

    /**
     * '@' or a new '[' abandons the open bracket and leaves any saved topic on the stack.
     */
    private fun onStateBracket(spannable: Spannable, data: StateData, pos: Int, c: Char, listener: SpanClickListener?) {
        when (c) {
            '@' -> {
                data.state = 4
                data.start = pos
            }
            '[' -> {
                data.state = 8
                data.start = pos
            }
            ']' -> {
                if (data.start + 1 != pos) {
                    data.end = pos
                    // end + 1 takes in the ']', so "[ok]" at 0 gets a click span over [0,4). The
                    // span is set only when a listener is given.
                    applyClickSpan(spannable, data.start, data.end + 1, listener)
                }
                // Resumes the topic saved at the '[' with its original '#' as start. For
                // "#a[b]c#", the later '#' then closes the span [0,7) with the text "a[b]c".
                if (!stateStack.isEmpty()) {
                    val stateData = stateStack.pop()
                    data.state = stateData.state
                    data.start = stateData.start
                } else {
                    data.state = 1
                    data.start = pos
                }
            }
            '#' -> {
                // With a saved topic, this '#' ends it even though the bracket is still open:
                // "#a[b#" gets the span [0,5) with the text "a[b". Without a saved topic, this '#'
                // starts a new topic.
                if (!stateStack.isEmpty()) {
                    val stateData = stateStack.pop()
                    data.state = stateData.state
                    data.start = stateData.start
                    if (data.state == 5) {
                        // Uses this '#' as the topic end.
                        data.end = pos
                        applyTopicSpan(spannable, data.start, data.end)
                        data.state = 1
                        data.start = pos
                    }
                } else {
                    data.state = 5
                    data.start = pos
                }
            }
        }
    }

    private fun applyAtSpan(spannable: Spannable, start: Int, end: Int, listener: SpanClickListener?) {
        // The name leaves out the leading '@'. The span covers the '@' through end - 1.
        val string = spannable.subSequence(start + 1, end).toString()
        spannable.setSpan(AtClickSpan(string, spanMode, listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun applyTopicSpan(spannable: Spannable, start: Int, end: Int) {
        val string = spannable.subSequence(start + 1, end).toString()
        // end + 1 brings the closing '#' into the span, while the name leaves out both '#'.
        spannable.setSpan(TopicClickSpan(string), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun applyWebSpan(context: Context, spannable: Spannable, start: Int, end: Int) {
        val string = spannable.subSequence(start, end).toString()
        // The click span and the icon image span cover the same range. The !! throws if the icon
        // drawable cannot be loaded.
        spannable.setSpan(WebClickSpan(context, string), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // add icon
        val imageRef = getStringById(R.string.feed_link)
        val drawable = ContextCompat.getDrawable(context, R.drawable.icon_link)!!
        spannable.setSpan(LinkImageSpan(context, imageRef, drawable), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun applyClickSpan(spannable: Spannable, start: Int, end: Int, listener: SpanClickListener?) {
        listener?.let {
            // set click listener
            spannable.setSpan(BaseClickSpan(it), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Length of "ttp://" or "ttps://" when an http(s) scheme starts at pos, else -1
    private fun matchScheme(spannable: Spannable, pos: Int, c: Char): Int {
        // Needs at least ten chars from pos to the end, which also keeps both subSequence calls in
        // range. A scheme that starts nearer the end is not matched.
        if (spannable.length >= pos + 10 && (c == 'H' || c == 'h')) {
            if (spannable.subSequence(pos + 1, pos + 7).toString().startsWith("ttp://", true)) {
                return 6
            }
            if (spannable.subSequence(pos + 1, pos + 8).toString().startsWith("ttps://", true)) {
                return 7
            }
        }
        return -1
    }

    private fun isPunctuation(c: Char): Boolean {
        var isPunctuation = "`~!@#\\$%^&*()=+[]{}/?<>,.:×\uFFFC\u00A0".indexOf(c, 0, true) != -1
        if (!isPunctuation && ('\u2015' <= c && '‥' >= c || '。' <= c && '【' >= c || '︱' <= c && '￤' >= c)) {
            isPunctuation = true
        }
        return isPunctuation
    }

    /**
     * Accepts ASCII letters and digits plus the listed symbols, so a space or any non-ASCII char
     * ends a URL.
     */
    private fun isUrlChar(c: Char): Boolean = ('a' <= c && 'z' >= c)
            || ('A' <= c && 'Z' >= c) || ('0' <= c && '9' >= c)
            || "/?:-._~!$&'()*+,;=".indexOf(c, 0, true) > -1

    private class StateData {
        // 1 idle, 4 mention, 5 topic, 6 url, 7 url with a dot, 8 brackets
        var state: Int = 1
        /**
         * Index of the char that opened the current token: '@', '#', '[' or the 'h' of a scheme.
         */
        var start: Int = 0
        var end: Int = 0
    }
}
