/*
 * Touch listener that claims no touch, so events pass on to other handlers.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.view.MotionEvent
import android.view.View

object PassTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return false
    }
}
