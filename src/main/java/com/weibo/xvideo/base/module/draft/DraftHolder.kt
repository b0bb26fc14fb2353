/*
 * Wraps one VideoDraft in an object that holds nothing else.
 */
package com.weibo.xvideo.base.module.draft

class DraftHolder(val draft: VideoDraft)
