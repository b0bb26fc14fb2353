/*
 * Event that carries the mIsMute flag and compares by its value.
 */
package com.weibo.xvideo.content.event

data class VideoMuteEvent(val mIsMute: Boolean)
