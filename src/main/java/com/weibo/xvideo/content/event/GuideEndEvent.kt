/*
 * Plain class with no fields; unlike the data classes, its instances compare by identity.
 */
package com.weibo.xvideo.content.event

class GuideEndEvent
