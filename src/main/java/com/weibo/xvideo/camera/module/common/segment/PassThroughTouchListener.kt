/*
 * Returns false for every touch, so events go on to other listeners and views.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.view.MotionEvent
import android.view.View

internal object PassThroughTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false // 不消费，事件继续传递到下层 View
    }
}
