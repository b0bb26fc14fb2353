/*
 * Read-only value holding the mIsMute flag; two instances are equal when their flags match.
 */
package com.weibo.xvideo.content.data.event

data class VideoMuteEvent(val mIsMute: Boolean)
