/*
 * Read-only value holding a single click flag; two instances are equal when their flags match.
 */
package com.weibo.xvideo.content.data.event

data class DanmuClickEvent(val click: Boolean)
