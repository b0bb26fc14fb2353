/*
 * Event class with no fields, so instances compare by identity only.
 */
package com.weibo.xvideo.content.event

class EmptyEvent
