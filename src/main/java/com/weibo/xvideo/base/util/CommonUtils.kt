package com.weibo.xvideo.base.util

import android.support.annotation.StringRes
import android.text.TextUtils

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NumberUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

private val URL_PATTERN = "(?i)(http://|https://)?(\\w+\\.){1,3}(com(\\.cn)?|cn|net|info|org|us|tk)\\b"

/**
 * SimpleDateFormat is not thread-safe, and this single instance is shared by every file-name
 * getter below.
 */
private val FORMATTER = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA)

/**
 * Recomputed on each read, so two reads in the same millisecond give the same name.
 */
val timestamp: String
    get() = FORMATTER.format(Date())

// generate media output file name
val videoFileName: String
    get() = "VID_" + timestamp + ".mp4"

val musicFileName: String
    get() = "MUS_" + timestamp + ".mp3"

val jpgFileName: String
    get() = "IMG_" + timestamp + ".jpg"

val pngFileName: String
    get() = "IMG_" + timestamp + ".png"

/**
 * list是否非空
 */
fun List<*>?.isNotEmpty(): Boolean {
    return this != null && !isEmpty()
}

/**
 * 获取资源文件中的字符串
 */
fun getString(@StringRes id: Int): String = BaseApplication.gContext.getString(id)

/**
 * 按宽度截断字符串：中文字符计1，字母计0.5，其他计1，超出时以...结尾
 */
fun CharSequence.toEllipsize(width: Float): CharSequence {
    val len = this.length
    var textWidth = 0f
    for (i in 0.until(len)) {
        val char = this[i]
        // Chinese characters and CJK or full-width punctuation count 1 and letters 0.5; so with
        // width 2, "abcdef" becomes "abcd...".
        textWidth += if (isChineseChar(char)) {
            1f
        } else {
            if (Character.isLetter(char)) 0.5f else 1f
        }
        if (textWidth > width) {
            // Cuts before the character that overflowed, so the kept text never exceeds width and
            // the "..." is extra.
            return "$this".substring(0, i) + "..."
        }
    }
    return this
}

/**
 * 判断是否包含url
 */
fun containsUrl(content: String?): Boolean {
    return if (TextUtils.isEmpty(content)) {
        false
    } else Pattern.compile(URL_PATTERN).matcher(content).find()
}

/**
 * 计算字符串宽度：\u0391到\uFFE5之间的字符计2，\u0000到\u00FF之间的字符计1，其余不计
 */
fun String.getTextWidth(): Int {
    var valueLength = 0
    for (char in this.toCharArray()) {
        // Checked before the Latin-1 range, so a character in both ranges counts 2.
        valueLength += if (char in '\u0391'..'\uFFE5') {
            2
        } else if (char in '\u0000'..'\u00FF') {
            1
        } else {
            0
        }
    }
    return valueLength
}

fun Int.formatCount(): String {
    return when {
        this <= 9999 -> this.toString()
        // For example, 12345 gives 1.2w (units of ten thousand, one decimal).
        this <= 99999 -> "${NumberUtils.roundFloat(this * 0.0001f, 1)}w"
        // Integer division with no decimal, so 123456 gives 12w.
        this <= 99999999 -> "${this / 10000}w"
        else -> "${NumberUtils.roundFloat(this * 0.00000001f, 1)}亿"
    }
}

/**
 * Falls back to "android" when the property is missing or empty, or when GBK encoding is
 * unavailable.
 */
fun getEncodedUserAgent(): String {
    val userAgent = System.getProperty("http.agent")
    if (TextUtils.isEmpty(userAgent)) {
        return "android"
    }
    return try {
        URLEncoder.encode(userAgent, "GBK")
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
        "android"
    }

}

/**
 * 判断当前字符是否是中文的工具方法。
 *
 * @param char 需要检测的字符
 * @return 当字符是中文的时候返回true，否则返回false。
 */
private fun isChineseChar(char: Char): Boolean {
    val ub = Character.UnicodeBlock.of(char)
    return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.GENERAL_PUNCTUATION || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
}
