/*
 * Read-only value carrying one Int index; the index is stored as given, with no range check.
 */
package com.weibo.xvideo.content.event

data class TabClickEvent(val index: Int)
