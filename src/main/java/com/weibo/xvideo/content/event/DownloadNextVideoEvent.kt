/*
 * Event that carries a pageID string and compares by its value.
 */
package com.weibo.xvideo.content.event

data class DownloadNextVideoEvent(val pageID: String)
