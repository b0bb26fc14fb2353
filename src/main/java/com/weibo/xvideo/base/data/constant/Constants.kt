/*
 * Public top-level integer code array, whose elements remain writable.
 */
package com.weibo.xvideo.base.data.constant

val codes = arrayOf(
        21314, 21315, 21316, 21317, 21327, 21332,
        21501,
        20304
)
