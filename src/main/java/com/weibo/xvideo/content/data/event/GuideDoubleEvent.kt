/*
 * Read-only value holding one show flag; copy can produce an instance with the flag flipped.
 */
package com.weibo.xvideo.content.data.event

data class GuideDoubleEvent(val show: Boolean)
