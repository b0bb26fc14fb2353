/*
 * Read-only value holding a single show flag; two instances are equal when their flags match.
 */
package com.weibo.xvideo.content.data.event

data class GuideCameraEvent(val show: Boolean)
