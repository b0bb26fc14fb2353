/*
 * Builds an HttpParam from key-value pairs, sending each value to its typed put overload.
 */
package com.weibo.xvideo.base.extend

import com.weibo.cd.base.network.request.HttpParam

fun toHttpParam(vararg pairs: Pair<String, Any?>): HttpParam {
    val httpParam = HttpParam()
    pairs.forEach {
        // A null value is stored as an empty string, and values of other types, such as Char or
        // lists, are skipped.
        when (it.second) {
            null -> httpParam.put(it.first, "")
            is Boolean -> httpParam.put(it.first, it.second as Boolean)
            is Int -> httpParam.put(it.first, it.second as Int)
            is Long -> httpParam.put(it.first, it.second as Long)
            is Float -> httpParam.put(it.first, it.second as Float)
            is Double -> httpParam.put(it.first, it.second as Double)
            is String -> httpParam.put(it.first, it.second as String)
        }
    }
    return httpParam
}

/**
 * Alias of toHttpParam; for example, httpParamOf("page" to 2) puts the Int 2 under "page".
 */
fun httpParamOf(vararg pairs: Pair<String, Any?>): HttpParam = toHttpParam(*pairs)
