/*
 * Turns a two-finger pinch on the camera preview into camera zoom steps. The fields carry gesture
 * state from one touch event to the next. A second finger going down arms the gesture and records
 * the finger spacing. Later move events compare the current spacing with that baseline and write
 * the adjusted zoom back to the camera.
 */
package com.weibo.xvideo.camera.manager.render

import android.hardware.Camera
import android.view.MotionEvent
import kotlin.math.sqrt

class CameraZoomController {

    private var pointerMode = 0
    private var lastSpacing = 0f

    /**
     * 缩放
     */
    fun handleZoomEvent(event: MotionEvent, camera: Camera, parameters: Camera.Parameters) {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                pointerMode = 1
                lastSpacing = getFingerSpacing(event)
            }
            // A fresh first touch disarms the gesture, so moves made with one finger never change
            // zoom.
            MotionEvent.ACTION_DOWN -> pointerMode = 0
            MotionEvent.ACTION_MOVE -> {
                if (pointerMode != 1) return
                if (event.pointerCount < 2 || !parameters.isZoomSupported) return

                val currentFingerDis = getFingerSpacing(event)
                // Each 10 px of spacing change is one zoom step, truncated toward zero. For
                // example, a spacing going from 150 to 175 gives 2.5, which becomes +2.
                val newDis = ((currentFingerDis - lastSpacing) / 10f).toInt()

                // Changes under 10 px keep the old baseline, so slow pinches still add up until
                // they reach a whole step.
                if (newDis >= 1 || newDis <= -1) {
                    var zoomValue = parameters.zoom + newDis
                    if (zoomValue > parameters.maxZoom) {
                        zoomValue = parameters.maxZoom
                    }
                    // The zoom is clamped into the range 0 to maxZoom before it is applied.
                    parameters.zoom = if (zoomValue < 0) 0 else zoomValue
                    runCatching { camera.parameters = parameters }
                        .onFailure { it.printStackTrace() }
                    lastSpacing = currentFingerDis
                }
            }
        }
    }

    /**
     * 获取手指触摸屏幕的欧几里得距离
     */
    private fun getFingerSpacing(event: MotionEvent): Float {
        // This uses pointer indexes 0 and 1, so the event must hold at least two pointers.
        val x = event.getX(1) - event.getX(0)
        val y = event.getY(1) - event.getY(0)
        return sqrt(x * x + y * y)
    }

    companion object
}
