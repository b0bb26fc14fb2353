package com.weibo.xvideo.content.data.event

/**
 * Plain class without fields, so each instance equals only itself.
 */
class GuideEndEvent
