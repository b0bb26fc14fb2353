/*
 * Scans a Spannable once, left to right, as a small state machine and attaches spans for
 * @mentions, #topics#, http(s) links and [bracketed] runs, after emotion spans have been applied.
 * linkify drives the loop and hands each character to the parse function for the current state.
 * Those functions move one shared ParseState between states and call the apply functions when a
 * token closes. A stack held by the object remembers a topic that was open when a '[' began, so a
 * later ']' or '#' can resume or close it. linkify finishes any mention or URL still open at the
 * end of the text.
 */
package com.weibo.xvideo.content.util

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.Spanned
import com.weibo.cd.base.util.DensityUtils
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.emotion.EmotionSpanner
import com.weibo.xvideo.content.util.span.ListenerClickSpan
import com.weibo.xvideo.content.util.span.IconTitleSpan
import com.weibo.xvideo.content.util.span.TrimmedTextSpan
import com.weibo.xvideo.content.util.span.SpanClickListener
import com.weibo.xvideo.content.util.span.PlainTextSpan
import com.weibo.xvideo.content.util.span.WebLinkSpan
import java.util.Stack

object TextSpanParser {
    /**
     * Handed to every mention span; linkify resets it on each call to 1 when boldEnabled is set
     * and 0 otherwise.
     */
    private var spanFlag: Int = 0
    /**
     * Holds topic states suspended by a '[' inside a topic; only parseTopic pushes and only
     * parseBracket pops, so every entry is a STATE_HASH_TAG carrying its opening '#' index.
     */
    private val stateStack = Stack<ParseState>()
    /**
     * Converted from dp to pixels and passed as the size for emotion images.
     */
    private var maxLength = 15
    private var boldEnabled = false

    /**
     * Mutates spannable in place; with a null listener no ListenerClickSpan is ever added.
     */
    fun linkify(ctx: Context, spannable: Spannable, listener: SpanClickListener?) {
        spanFlag = if (boldEnabled) 1 else 0
        // Emotions are applied first, on the same text, before the tokens are scanned.
        EmotionSpanner.applyEmotions(ctx, spannable, DensityUtils.dpToPx(maxLength.toFloat()))
        // A call that ended inside a bracket opened within a topic leaves its entry on the stack;
        // clearing it keeps that stale start index from being popped into this text.
        if (stateStack.size != 0) {
            stateStack.clear()
        }
        val parseState = ParseState()
        val length = spannable.length
        var i = 0
        // Handlers that recognise a scheme return an advanced index so the loop skips most of the
        // scheme; the others only change state, and each visited character goes to exactly one
        // handler.
        while (i < length) {
            val c = spannable[i]
            when (parseState.state) {
                ParseState.STATE_IDLE ->
                    // idle状态
                    i = parseIdle(spannable, parseState, i, c, listener)

                ParseState.STATE_MENTION ->
                    // @某人状态
                    parseMention(spannable, parseState, i, c, listener)

                ParseState.STATE_HASH_TAG ->
                    // 话题状态
                    parseTopic(spannable, parseState, i, c)

                ParseState.STATE_LINK ->
                    // http(s)://不完整的网址状态
                    i = parseLink(spannable, parseState, i, c)

                ParseState.STATE_URL ->
                    // http(s)://网址状态
                    i = parseUrl(ctx, spannable, parseState, i, c)

                ParseState.STATE_BRACKET ->
                    // []包裹
                    parseBracket(spannable, parseState, i, c, listener)
            }
            i++
        }
        // 当@某人结尾标记与字符串结尾相同时，不进行文字高亮显示
        if (parseState.state == ParseState.STATE_MENTION && parseState.start != spannable.length - 1) {
            parseState.end = spannable.length
            applyMentionSpan(spannable, parseState.start, parseState.end, listener)
        } else if (parseState.state == ParseState.STATE_URL && parseState.start != spannable.length - 10) {
            // 当url结尾标记与字符串结尾相同时，不进行url高亮显示
            // 到这一步，已经可以确定所扫描的字符串分割部分为url
            parseState.end = spannable.length
            applyLinkSpan(ctx, spannable, parseState.start, parseState.end)
        }
    }

    /**
     * Returns the index of the last character consumed, which is the input index unless a scheme
     * matched.
     */
    private fun parseIdle(spannable: Spannable, state: ParseState, index: Int, c: Char, listener: SpanClickListener?): Int {
        /* 待选状态： @某人 [] #话题# http url*/
        var index1 = index
        if (c == '@') {
            // 进入@某人状态
            state.state = ParseState.STATE_MENTION
            state.start = index1
        } else if (c == '[') {
            // 进入[]包裹状态
            state.state = ParseState.STATE_BRACKET
            state.start = index1
        } else if (c == '#') {
            // 进入#话题#状态
            state.state = ParseState.STATE_HASH_TAG
            state.start = index1
        } else {
            // 识别scheme
            val schemeLen = matchUrlScheme(spannable, index1, c)
            if (schemeLen > -1) {
                // 进入http(s)://未识别完整网址状态
                state.state = ParseState.STATE_LINK
                state.start = index1
                index1 += schemeLen - 1
            }
        }
        // Runs for every character read in the idle state, including one that opens a token; after
        // a scheme match the span sits at the advanced index1.
        if (listener != null) {
            // A zero-length span at index1, so a tap there reaches the listener with the text
            // unstyled; an editable drops zero-length EXCLUSIVE_EXCLUSIVE spans, not point ones.
            spannable.setSpan(ListenerClickSpan(listener), index1, index1, Spanned.SPAN_POINT_POINT)
        }
        return index1
    }

    /**
     * Characters not handled below, such as letters and digits, keep the mention open. Each branch
     * that leaves the mention first spans from the '@' up to, not including, the current index,
     * but only if at least one character follows the '@'; a bare '@' gets no span.
     */
    private fun parseMention(spannable: Spannable, state: ParseState, index: Int, c: Char, listener: SpanClickListener?) {
        /* 待选状态： @某人 [] #话题# http url*/
        if (c == '@') {
            // 已经在@某人状态
            // 如果前后@某人之间包含内容
            if (state.start + 1 != index) {
                state.end = index
                applyMentionSpan(spannable, state.start, state.end, listener)
            }
            // 再次进入@某人状态
            state.state = ParseState.STATE_MENTION
            state.start = index
        } else if (c == '[') {
            // 进入[]包裹状态
            if (state.start + 1 != index) {
                state.end = index
                applyMentionSpan(spannable, state.start, state.end, listener)
            }
            state.state = ParseState.STATE_BRACKET
            state.start = index
        } else if (c == '#') {
            // '@'后面紧跟'#', 按照'#topic#'规则匹配
            if (state.start + 1 != index) {
                state.end = index
                applyMentionSpan(spannable, state.start, state.end, listener)
            }
            // 进入#话题#状态
            state.state = ParseState.STATE_HASH_TAG
            state.start = index
        } else if (c == ' ' || isPunctuation(c)) {
            // mention结束，为$mention$高亮显示
            if (state.start + 1 != index) {
                // 将'@'后的连续字符串高亮显示
                state.end = index
                // Example: in "@bob, hi" the ',' at 4 spans 0..4 with the text "bob".
                applyMentionSpan(spannable, state.start, state.end, listener)
            }
            // mention验证结束，回到idle状态
            // 空格和标点符号不需要验证
            state.state = ParseState.STATE_IDLE
            state.start = index
        } else {
            // 识别scheme
            val schemeLen = matchUrlScheme(spannable, index, c)
            if (schemeLen > -1) {
                if (state.start + 1 != index) {
                    state.end = index
                    applyMentionSpan(spannable, state.start, state.end, listener)
                }
                // 进入http(s)://未识别完整网址状态
                state.state = ParseState.STATE_LINK
                state.start = index
            }
        }
    }

    /**
     * Spaces and punctuation do not end a topic; only a second '#' closes it with a span, while
     * '@' or a URL scheme drops it without one and '[' suspends it.
     */
    private fun parseTopic(spannable: Spannable, state: ParseState, index: Int, c: Char) {
        /* 待选状态： @某人 [] #话题# http url*/
        if (c == '@') {
            // 此时#话题#未结束时，由于@某人优先级较高，进入@某人状态
            state.state = ParseState.STATE_MENTION
            state.start = index
        } else if (c == '#') {
            if (state.start + 1 != index) {
                // 结束topic
                state.end = index
                // Example: "#fun#" with start 0 and index 4 spans 0..5, both '#' included, with
                // the text "fun".
                applyTopicSpan(spannable, state.start, state.end)
                // 结束后回到idle状态
                state.state = ParseState.STATE_IDLE
                state.start = index
            } else {
                // '##'只作为普通topic开始
                // 需要修改topic的起始位置, state.start => index
                state.state = ParseState.STATE_HASH_TAG
                // With "##a#", the second '#' at 1 becomes the start, so the later span covers
                // 1..4.
                state.start = index
            }
        } else if (c == '[') {
            // #话题[[]等，可先进入话题状态，#话题为正常识别，紧接着[在其中处理
            val parseState = ParseState()
            parseState.state = ParseState.STATE_HASH_TAG
            parseState.start = state.start
            // 推入在话题内开启[]的状态
            stateStack.push(parseState)
            // 进入[]状态
            state.state = ParseState.STATE_BRACKET
            state.start = index
        } else {
            // 识别scheme
            val schemeLen = matchUrlScheme(spannable, index, c)
            if (schemeLen > -1) {
                // 进入http(s)://未识别完整网址状态
                state.state = ParseState.STATE_LINK
                state.start = index
            }
        }
    }

    /**
     * A link becomes a URL only after a '.' among URL characters; until then nothing is spanned,
     * and a character that is neither a URL character nor '@', '[' or '#' leaves the state
     * unchanged.
     */
    private fun parseLink(spannable: Spannable, state: ParseState, index: Int, c: Char): Int {
        /* 待选状态： @某人 [] #话题# http url*/
        var index1 = index
        if (isUrlChar(c)) {
            // 进入http(s)://网址状态
            if (c == '.' && state.start + 1 != index1) {
                state.state = ParseState.STATE_URL
            }
        } else if (c == '@') {
            // @某人优先级更高
            state.state = ParseState.STATE_MENTION
            state.start = index1
        } else if (c == '[') {
            // 进入[]包裹状态
            state.state = ParseState.STATE_BRACKET
            state.start = index1
        } else if (c == '#') {
            // 进入#话题#状态
            state.state = ParseState.STATE_HASH_TAG
            state.start = index1
        } else {
            // 识别scheme
            val schemeLen = matchUrlScheme(spannable, index1, c)
            if (schemeLen > -1) {
                state.state = ParseState.STATE_LINK
                state.start = index1
                index1 += schemeLen - 1
            }
        }
        return index1
    }

    /**
     * URL characters keep the URL open; the first other character closes it when the run is long
     * enough, and may also open a new token.
     */
    private fun parseUrl(context: Context, spannable: Spannable, state: ParseState, index: Int, c: Char): Int {
        /* 待选状态： @某人 [] #话题# http url*/
        var index1 = index
        if (!isUrlChar(c)) {
            // 经过‘http(s)://’和其他非url字符表明url识别结束
            if (state.start + 10 <= index1) {
                state.end = index1
                applyLinkSpan(context, spannable, state.start, state.end)
                // link匹配结束，回到idle状态
                state.state = ParseState.STATE_IDLE
                state.start = index1
            }
            // http(s)://紧跟@某人
            if (c == '@') {
                // 进入@某人状态
                state.state = ParseState.STATE_MENTION
                state.start = index1
            } else if (c == '[') {
                // 进入[]包裹状态
                state.state = ParseState.STATE_BRACKET
                state.start = index1
            } else if (c == '#') {
                // 进入#话题#状态
                state.state = ParseState.STATE_HASH_TAG
                state.start = index1
            } else {
                // 识别scheme
                val schemeLen = matchUrlScheme(spannable, index1, c)
                if (schemeLen > -1) {
                    // 进入http(s)://未识别完整网址状态
                    state.state = ParseState.STATE_LINK
                    state.start = index1
                    index1 += schemeLen - 1
                }
            }
        }
        return index1
    }

    /**
     * Characters other than '@', '[', '#' and ']' stay inside the bracket. '@' abandons it without
     * popping, so a suspended topic remains on the stack.
     */
    private fun parseBracket(spannable: Spannable, state: ParseState, index: Int, c: Char, listener: SpanClickListener?) {
        /* 待选状态： @某人 [] #话题# http url*/
        if (c == '@') {
            // 此时[]未结束时，由于@某人优先级较高，进入@某人状态
            state.state = ParseState.STATE_MENTION
            state.start = index
        } else if (c == '[') {
            // [[]情况，进入新的[]状态
            state.state = ParseState.STATE_BRACKET
            // A nested '[' restarts the bracket at itself; the outer '[' is dropped and nothing is
            // pushed.
            state.start = index
        } else if (c == '#') {
            // #话题[#]等，找到#的上一个状态
            if (!stateStack.isEmpty()) {
                val parseState = stateStack.pop()
                state.state = parseState.state
                state.start = parseState.start
                when (state.state) {
                    ParseState.STATE_HASH_TAG -> {
                        // 结束topic
                        state.end = index
                        applyTopicSpan(spannable, state.start, state.end)
                        // 结束状态
                        state.state = ParseState.STATE_IDLE
                        state.start = index
                    }
                }
            } else {
                // 进入#话题#状态
                state.state = ParseState.STATE_HASH_TAG
                state.start = index
            }
        } else if (c == ']') {
            // Example: in "#a[b]c#" the ']' at 4 gives a click span 2..5, the pop resumes the
            // topic from 0, and the final '#' at 6 spans 0..7.
            if (state.start + 1 != index) {
                // 将'['和']'之间连续字符串高亮显示
                state.end = index
                // end + 1 makes the span include the ']'; no span is set at all when listener is
                // null.
                applyClickSpan(spannable, state.start, state.end + 1, listener)
            }
            // bracket验证结束，回到上一个状态或idle状态
            if (!stateStack.isEmpty()) {
                val pop = stateStack.pop()
                state.state = pop.state
                state.start = pop.start
            } else {
                state.state = ParseState.STATE_IDLE
                state.start = index
            }
        }
    }

    /**
     * The span covers the '@' through i1 - 1, while the text given to TrimmedTextSpan leaves out
     * the '@'.
     */
    private fun applyMentionSpan(spannable: Spannable, i: Int, i1: Int, listener: SpanClickListener?) {
        val substring = spannable.subSequence(i + 1, i1).toString()
        spannable.setSpan(TrimmedTextSpan(substring, spanFlag, listener), i, i1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * i1 is the closing '#': the text given to PlainTextSpan excludes both '#', but the range
     * i..i1 + 1 includes them.
     */
    private fun applyTopicSpan(spannable: Spannable, i: Int, i1: Int) {
        val substring = spannable.subSequence(i + 1, i1).toString()
        spannable.setSpan(PlainTextSpan(substring), i, i1 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Two spans cover the same range: WebLinkSpan for the link, and IconTitleSpan that shows the
     * feed_link text and icon.
     */
    private fun applyLinkSpan(context: Context, spannable: Spannable, i: Int, i1: Int) {
        // The link text is taken as written, scheme included, with no trimming or encoding.
        val link = spannable.subSequence(i, i1).toString()
        spannable.setSpan(WebLinkSpan(context, link), i, i1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val linkText = CommonUtils.getString(R.string.feed_link)
        // !! throws NullPointerException if the drawable lookup returns null.
        val linkIcon = ContextCompat.getDrawable(context, R.drawable.icon_link)!!
        spannable.setSpan(IconTitleSpan(context, linkText, linkIcon), i, i1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun applyClickSpan(spannable: Spannable, i: Int, i1: Int, listener: SpanClickListener?) {
        listener?.let {
            spannable.setSpan(ListenerClickSpan(it), i, i1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun matchUrlScheme(spannable: Spannable, i: Int, c: Char): Int {
        if (spannable.length >= i + 10) {
            var subStr: String
            if (c == 'H' || c == 'h') {
                subStr = spannable.subSequence(i + 1, i + 1 + "ttp://".length).toString()
                if (subStr.startsWith("ttp://", true)) {
                    return 6
                }
                subStr = spannable.subSequence(i + 1, i + 1 + "ttps://".length).toString()
                if (subStr.startsWith("ttps://", true)) {
                    return 7
                }
            }
        }
        return -1
    }

    /**
     * Decides where a mention ends: the character is looked up in the explicit list, with case
     * ignored, and then in three Unicode ranges.
     */
    private fun isPunctuation(c: Char): Boolean {
        val punctuations = "`~!@#\\\$%^&*()=+[]{}/?<>,.:\u00D7\uFFFC\u00A0"
        var isPunctuation = punctuations.indexOf(c, 0, true) != -1
        if (!isPunctuation && ('\u2015' <= c && '\u2025' >= c  /* 通用标点 */
                        || '\u3002' <= c && '\u3010' >= c  /* CJK标点 */
                        || '\uFE31' <= c && '\uFFE4' >= c)) {
            isPunctuation = true
        }
        return isPunctuation
    }

    /**
     * Only ASCII letters, digits and the listed symbols count; '@', '#', '[', ']', spaces and
     * non-ASCII characters fall outside, so any of them ends a URL run in parseUrl.
     */
    private fun isUrlChar(c: Char): Boolean {
        return 'a' <= c && 'z' >= c || 'A' <= c && 'Z' >= c || '0' <= c && '9' >= c || "/?:-._~!\$&'()*+,;=".indexOf(c, 0, true) > -1
    }

    /**
     * One mutable cursor shared by all handlers: state is the current mode, start is the index of
     * the character that opened it, and end is set only just before a span is applied.
     */
    private class ParseState {
        var start = 0
        var end = 0
        var state = STATE_IDLE

        companion object {
            const val STATE_IDLE = 1
            const val STATE_MENTION = 4
            const val STATE_HASH_TAG = 5
            const val STATE_LINK = 6
            const val STATE_URL = 7
            const val STATE_BRACKET = 8
        }
    }
}
