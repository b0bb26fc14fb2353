/*
 * Read-only value carrying one pageID string; the string is stored as given, with no check for
 * blank values.
 */
package com.weibo.xvideo.content.data.event

data class DownloadNextVideoEvent(val pageID: String)
