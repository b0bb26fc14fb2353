/*
 * Event that wraps a Status; its equality follows Status, which compares lid.
 */
package com.weibo.xvideo.content.event

import com.weibo.xvideo.content.model.Status

data class UpdateStatusEvent(val status: Status)
