/*
 * Provides top-level helpers: timestamped file names built from one shared formatter, two ways to
 * measure text width for display, count formatting with "w" and "亿" units, URL encoding and
 * decoding that fall back to the input, an encoded user agent, and a two-step bounce animation.
 */
package com.weibo.xvideo.base.util

import android.support.annotation.StringRes
import android.text.TextUtils
import android.view.View
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NumberUtil
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names take the form "VID_yyyyMMdd_HHmmss_SSS.mp4", so two names differ only when their calls
 * fall in different milliseconds.
 */
private val FORMATTER = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA)

fun getTimestamp(): String {
    return FORMATTER.format(Date())
}

fun createVideoFileName(): String {
    return "VID_" + getTimestamp() + ".mp4"
}

fun createMusicFileName(): String {
    return "MUS_" + getTimestamp() + ".mp3"
}

/**
 * Shares the "MUS_" prefix with createMusicFileName; only the extension differs.
 */
fun createAacFileName(): String {
    return "MUS_" + getTimestamp() + ".aac"
}

fun createImageFileName(): String {
    return "IMG_" + getTimestamp() + ".jpg"
}

fun createPngFileName(): String {
    return "IMG_" + getTimestamp() + ".png"
}

inline fun isNotEmptyList(list: List<*>?) : Boolean {
    return list != null && list.isNotEmpty()
}

inline fun getStringById(@StringRes id: Int) : String {
    return BaseApplication.gContext.getString(id)
}

/**
 * CJK characters weigh 1, other letters 0.5, and digits, spaces and the rest weigh 1. With maxLen
 * 2, "abcde" reaches 2.5 at "e", so the result is "abcd...". The added "..." is not counted, and
 * the original object is returned when the limit is never passed.
 */
fun ellipsize(str: CharSequence, maxLen: Float): CharSequence {
    var len = 0f
    for (index in 0 until str.length) {
        val c = str[index]
        len += if (isCjkChar(c)) 1f else if (Character.isLetter(c)) 0.5f else 1f
        if (len > maxLen) {
            return StringBuilder().append(str.subSequence(0, index)).append("...").toString()
        }
    }
    return str
}

private fun isCjkChar(c: Char): Boolean {
    val block = Character.UnicodeBlock.of(c)
    // The check also accepts general punctuation and halfwidth/fullwidth forms, so a fullwidth
    // letter weighs 1 in ellipsize.
    return block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
            || block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || block === Character.UnicodeBlock.GENERAL_PUNCTUATION
            || block === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || block === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
}

fun getDisplayLength(str: String): Int {
    var len = 0
    for (i in str) {
        // The first range is tested first. Characters from U+0100 to U+0390, and any above U+FFE5,
        // add nothing, so "a中" counts 3.
        len += if (i in '\u0391'..'\uFFE5') 2 //中文字符为占2个长度
        else if (i in '\u0000'..'\u00FF') 1 //英文之类的为1
        else continue
    }
    return len
}

//转换为1w,1亿格式
fun formatCount(count: Int): String {
    // 12345 passes 1.2345 to formatDecimal with one decimal place and appends "w". 123456 uses
    // integer division and gives "12w", so the remainder is truncated. Negative counts take the
    // first branch unchanged.
    return when {
        count <= 9999 -> count.toString()
        count <= 99999 -> "${NumberUtil.formatDecimal(count * 0.0001f, 1)}w"
        count <= 99999999 -> "${count / 10000}w"
        else -> "${NumberUtil.formatDecimal(count * 1.0e-8f, 1)}亿"
    }
}


/**
 * A null or empty input is returned unchanged, and an encoding failure returns the input unencoded
 * after logging.
 */
fun urlEncode(encodeUrl: String?): String? {
    var url = encodeUrl
    try {
        if (!TextUtils.isEmpty(url)) {
            url = URLEncoder.encode(url, "UTF-8")
        }
    } catch (e: UnsupportedEncodingException) {
        Logger.logException(e)
    }
    return url
}

/***
 * url解码
 * @param str url
 * @return 返回decode后的字符串
 */
fun urlDecode(str: String): String? {
    var url = str
    try {
        if (!TextUtils.isEmpty(url)) {
            url = URLDecoder.decode(url, "UTF-8")
        }
    } catch (e: UnsupportedEncodingException) {
        Logger.logException(e)
    }
    return url
}

val UserAgentEncoded: String
    get() {
        // An empty system agent, or a failure to encode it as GBK, yields "android".
        val userAgent = System.getProperty("http.agent")
        if (TextUtils.isEmpty(userAgent)) {
            return "android"
        } else {
            var userAgentEncoded = ""
            try {
                userAgentEncoded = URLEncoder.encode(userAgent, "GBK")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return "android"
            }

            return userAgentEncoded
        }
    }

inline fun playBounceAnimation(view: View, crossinline action: () -> Unit) {
    // The view scales up to 1.2 and back, 100 ms each, and action runs only once the second step
    // stops.
    ViewAnimator.animate(view)
            .scale(1f, 1.2f)
            .duration(100L)
            .thenAnimate(view)
            .scale(1.2f, 1f)
            .duration(100L)
            .onStop(AnimationListener.Stop {
                action.invoke()
            })
            .start()
}
