/*
 * Returns true for every touch, so the view it is attached to consumes each event.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true // 消费事件
    }
}
