/*
 * Finds emotion codes and emoji characters inside a Spannable and places ImageSpans over them in
 * place. applyEmotionsRange makes two passes over the same range: the first matches bracketed
 * codes with a regex, and the second checks single characters sorted by classifyChar. Each hit is
 * resolved through EmotionRepository.findEmotion and drawn with createImageSpan. Text with no
 * matching entry is left without a span.
 */
package com.weibo.xvideo.content.module.emotion

import android.content.Context
import android.graphics.BitmapFactory
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import com.weibo.cd.base.util.BitmapUtils
import com.weibo.cd.base.util.DensityUtils
import java.util.Arrays
import java.util.regex.Pattern

object EmotionSpanner {

    /**
     * The lazy \S+? takes the shortest run of non-space characters after a "[". So "[[doge]"
     * yields the group "[doge", which findEmotion strips to "doge", while "[a b]" never matches.
     */
    private val EMOTION_PATTERN = Pattern.compile("\\[(\\S+?)]")

    /**
     * unicode emoji, 需保持升序以便二分查找
     */
    private val SYMBOL_CHARS = charArrayOf((0x2600).toChar(),
            (0x2601).toChar(),
            (0x2614).toChar(),
            (0x2615).toChar(),
            (0x26A1).toChar(),
            (0x26BD).toChar(),
            (0x270A).toChar(),
            (0x270C).toChar(),
            (0x2764).toChar())

    /**
     * 应用表情
     */
    fun applyEmotions(ctx: Context, str: Spannable, size: Int) {
        applyEmotionsRange(ctx, str, 0, str.length, size)
    }

    /**
     * 应用表情
     */
    fun applyEmotionsRange(ctx: Context, str: Spannable, start: Int, length: Int, size: Int) {
        applyTextEmotions(ctx, str, start, length, size)
        applyEmojiEmotions(ctx, str, start, length, size)
    }

    private fun applyTextEmotions(context: Context, str: Spannable, start: Int, length: Int, size: Int) {
        // Matching runs on the subrange, so the matcher's offsets are relative to it; start is
        // added back before each span is set on str.
        val spannable = str.subSequence(start, start + length) as Spannable
        val matcher = EMOTION_PATTERN.matcher(spannable)
        while (matcher.find()) {
            val emotionStart = matcher.start()
            val emotionEnd = matcher.end()
            val emotionText = matcher.group(1)
            val emotion = EmotionRepository.findEmotion(emotionText)
            if (emotion != null) {
                str.setSpan(createImageSpan(context, emotion, size), start + emotionStart, start + emotionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun applyEmojiEmotions(context: Context, str: Spannable, start: Int, length: Int, size: Int) {
        var i = start
        while (i < start + length) {
            when (classifyChar(str[i])) {
                2 -> {
                    applyEmojiChar(context, str, str[i], i, size)
                }
                // A surrogate is read together with the char after it as one code point, and the
                // extra i++ skips the second half. For example, U+1F643 moves i forward by 2.
                3 -> {
                    //大于0x10000为 Code point
                    val unicode = Character.codePointAt(str, i)
                    val emotion = EmotionRepository.findEmotion("" + unicode)
                    if (emotion != null) {
                        str.setSpan(createImageSpan(context, emotion, size), i, i + Character.charCount(unicode), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    i++
                }
            }
            i++
        }
    }

    private fun createImageSpan(context: Context, emotion: Emotion, s: Int): ImageSpan {
        var size = s
        // -1 selects 22dp. Any other non-positive size keeps the decoded bitmap size.
        if (size == -1) {
            size = DensityUtils.dpToPx(22f)
        }
        val resources = context.resources
        var bitmap = BitmapFactory.decodeResource(resources, emotion.resId)
        if (size > 0) {
            bitmap = BitmapUtils.scale(bitmap, size)
        }
        return ImageSpan(context, bitmap)
    }

    private fun applyEmojiChar(context: Context, str: Spannable, ch: Char, index: Int, size: Int) {
        // The char's decimal value is the lookup key, so 0x26A1 becomes "9889". Among
        // SYMBOL_CHARS, only 0x26A1 has an entry in loadEmotions, so the other symbols never get a
        // span.
        val emotion = EmotionRepository.findEmotion("" + ch.toInt())
        if (emotion != null) {
            str.setSpan(createImageSpan(context, emotion, size), index, index + Character.charCount(ch.toInt()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * 分类字符
     */
    private fun classifyChar(ch: Char): Int {
        // Returns 3 for any surrogate half and 2 for a char listed in SYMBOL_CHARS. Every other
        // char gets 1, which applyEmojiEmotions passes over.
        return when (ch) {
            in Character.MIN_SURROGATE..Character.MAX_SURROGATE -> 3
            else -> when {
                Arrays.binarySearch(SYMBOL_CHARS, ch) > -1 -> 2
                else -> 1
            }
        }
    }
}
