/*
 * Detects URL-like text in a string and exposes shared text helpers on one object, where each
 * method forwards to a top-level function of this package.
 */
package com.weibo.xvideo.base.util

import android.support.annotation.StringRes
import android.text.TextUtils

import java.util.regex.Pattern

/**
 * Case-insensitive, with an optional http or https scheme, then one to three word labels each
 * followed by a dot, then a listed top-level domain; for example "a.b.com.cn" matches.
 */
private val URL_PATTERN = "(?i)(http://|https://)?(\\w+\\.){1,3}(com(\\.cn)?|cn|net|info|org|us|tk)\\b"

/**
 * 判断是否包含url
 */
fun containsUrl(content: String?): Boolean {
    // Null and empty input return false; otherwise find() accepts a match anywhere in the text,
    // and the pattern is recompiled on every call.
    return if (TextUtils.isEmpty(content)) {
        false
    } else Pattern.compile(URL_PATTERN).matcher(content).find()
}

/**
 * The text helpers under the object name most callers use; each is the function of Util.kt.
 */
object CommonUtils {
    fun getString(@StringRes id: Int): String = getStringById(id)

    /**
     * The call is fully qualified because an unqualified formatCount here would resolve to this
     * member and recurse forever; ellipsize and getTimestamp below rely on the same rule.
     */
    fun formatCount(count: Int): String = com.weibo.xvideo.base.util.formatCount(count)

    fun ellipsize(str: CharSequence, maxLen: Float): CharSequence = com.weibo.xvideo.base.util.ellipsize(str, maxLen)

    fun getEncodedUserAgent(): String = UserAgentEncoded

    fun getTextWidth(str: String): Int = getDisplayLength(str)

    fun getTimestamp(): String = com.weibo.xvideo.base.util.getTimestamp()

    fun isNotEmpty(list: List<*>?): Boolean = isNotEmptyList(list)
}
