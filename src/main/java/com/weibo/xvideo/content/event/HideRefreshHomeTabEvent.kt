/*
 * Plain class with no fields; two separately created instances are never equal.
 */
package com.weibo.xvideo.content.event

class HideRefreshHomeTabEvent
