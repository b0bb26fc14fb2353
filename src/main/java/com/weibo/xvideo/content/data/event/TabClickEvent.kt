package com.weibo.xvideo.content.data.event

/**
 * The index is an unchecked Int, so it may be negative or out of range.
 */
data class TabClickEvent(val index: Int)
