/*
 * Touch listener that claims every touch, stopping it at the view it is set on.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }
}
