/*
 * Read-only value holding a single lock flag; two instances are equal when their flags match.
 */
package com.weibo.xvideo.content.data.event

data class LockViewPagerEvent(val lock: Boolean)
