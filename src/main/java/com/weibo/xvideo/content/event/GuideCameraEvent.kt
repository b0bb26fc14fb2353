/*
 * Event that carries one show flag and compares by its value.
 */
package com.weibo.xvideo.content.event

data class GuideCameraEvent(val show: Boolean)
