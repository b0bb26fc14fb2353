/*
 * Event that carries one lock flag and compares by its value.
 */
package com.weibo.xvideo.content.event

data class LockViewPagerEvent(val lock: Boolean)
