/*
 * Rewrites image URLs to other size variants by replacing every "/large/" segment with "/mw720/",
 * "/bmiddle/" or "/wap360/". Null, empty or non-matching URLs come back unchanged.
 */
package com.weibo.xvideo.content.util

import android.text.TextUtils

object VideoUtil {
    fun toMw720Url(url: String?): String? {
        return if (!TextUtils.isEmpty(url) && url!!.contains("/large/")) {
            url.replace("/large/", "/mw720/")
        } else {
            url
        }
    }

    fun toBmiddleUrl(url: String?): String? {
        return if (!TextUtils.isEmpty(url) && url!!.contains("/large/")) {
            url.replace("/large/", "/bmiddle/")
        } else {
            url
        }
    }

    fun toWap360Url(url: String?): String? {
        return if (!TextUtils.isEmpty(url) && url!!.contains("/large/")) {
            url.replace("/large/", "/wap360/")
        } else {
            url
        }
    }
}
