/*
 * Event that carries one click flag and compares by its value.
 */
package com.weibo.xvideo.content.event

data class DanmuClickEvent(val click: Boolean)
